/*
 * Declares the operations for reading, publishing, removing and watching Nacos configs, for
 * syncing XML config into an IPU config class, and for registering, looking up and calling
 * services through the Nacos registry. Config calls are keyed by dataId and group. pullFromNacos
 * also takes a namespace. registerDefineConfigServer and registerDefineDiscoveryServer switch the
 * servers that later calls go to. The tests use IpuNacosServiceImpl as the implementation.
 */
package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.List;
import java.util.Map;

/**
 * Nacos 配置中心与注册中心服务
 */
public interface INacosService {

    /**
     * ConfigCenterTest reads with a null namespace and an empty group, and also with namespace ns2
     * and a null group.
     */
    String pullFromNacos(String namespace, String dataId, String groupId, long timeoutMs) throws Exception;

    String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException;

    String pullFromServerWithListener(String dataId, String groupId, long timeoutMs,
                                      Listener listener) throws NacosException;

    void addListener(String dataId, String groupId, Listener listener) throws NacosException;

    /**
     * Takes no listener, so removal is keyed only by dataId and group.
     */
    void removeListener(String dataId, String groupId) throws NacosException;

    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    /**
     * ConfigCenterTest expects true here; a later pullFromServer of the same key then returns
     * null.
     */
    boolean removeConfigToServer(String dataId, String group) throws NacosException;

    /**
     * The target is an object here and a class name in the next overload; the tests expect false
     * when the target is null.
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                           Object ipuConfigClass) throws Exception;

    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                           String ipuConfigClass) throws Exception;

    Object syncIpuConfig(String xml, String ipuConfigClass) throws Exception;

    boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                                       Listener listener, Object ipuConfigClass) throws Exception;

    void deRegisterService(NacosService service) throws Exception;

    void registerService(NacosService service) throws Exception;

    /**
     * Each item is "key=value", for example "serviceName=hello" or "metadata=k1:v1:k2:v2";
     * RegistryTest also passes an empty item.
     */
    void registerService(String[] service) throws Exception;

    DiscoveryServer getDefaultRegisterServer();

    NacosService getDefaultRegisterService();

    List<NacosService> getRegisterService(String serviceName, String serverAddr) throws NacosException;

    void registerDefineConfigServer(Server server, boolean syncListener) throws Exception;

    void registerDefineDiscoveryServer(DiscoveryServer server, boolean syncService) throws Exception;

    /**
     * For a name with no registered service, RegistryTest expects the string "service unknown not
     * found." rather than an exception.
     */
    String callService(String serviceName, String uri, Map<String, Object> param) throws Exception;
}
