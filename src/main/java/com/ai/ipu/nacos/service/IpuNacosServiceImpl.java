/*
 * Wraps the Nacos configuration and naming clients for a Spring application. It reads, publishes
 * and deletes configuration, subscribes listeners, registers and looks up service instances, and
 * calls a service over HTTP through its instances. Config calls go through getConfigInstance,
 * which lazily builds the shared ConfigService. Registration uses the shared NamingService when
 * the target address equals the configured discovery address, and a per-instance client otherwise.
 * Listeners and registered services are mirrored in local maps and ordered key lists, so
 * registerDefineConfigServer and registerDefineDiscoveryServer can replace the client beans and
 * re-attach them; during such a swap the config and registration calls test reLock and fail fast
 * with NacosException 999998.
 */
package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class IpuNacosServiceImpl implements INacosService {

    private static final Logger log = LoggerFactory.getLogger(IpuNacosServiceImpl.class);

    @Autowired
    private IpuNacosConfig ipuNacosConfig;

    /**
     * Filled by the Nacos annotation support when available. If it stays null, getConfigInstance
     * builds one from initConfigServer. registerDefineConfigServer replaces it together with the
     * configService bean.
     */
    @NacosInjected
    private ConfigService configService;

    /**
     * Shared client for the configured discovery cluster. getNamingService creates it lazily when
     * it was not injected, and registerDefineDiscoveryServer replaces it. callService uses it
     * directly, so it must already be set by then.
     */
    @NacosInjected
    private NamingService namingService;

    /**
     * Used only by callService for plain GET requests to service instances.
     */
    private RestTemplate restTemplate = new RestTemplate();

    /**
     * Listeners keyed by dataId@groupId, e.g. app.xml@DEFAULT_GROUP; a second listener for the
     * same pair is rejected.
     */
    private Map<String, Listener> configListeners = new ConcurrentHashMap<>(16,0.75f);

    /**
     * The same keys in insertion order, walked when listeners are moved to a new config client.
     * cachedListener and removeCachedListener keep it in step with configListeners.
     */
    private List<String> configLists = new ArrayList<>();

    private Map<String, NacosService> serviceMaps = new ConcurrentHashMap<>(16,0.75f);

    /**
     * Keys of serviceMaps without duplicates, copied and replayed by
     * registerDefineDiscoveryServer.
     */
    private List<String> serviceNames = new ArrayList<>();

    /**
     * Naming clients for instances registered on a server other than the configured discovery
     * address, keyed by namingServiceKey so deRegisterService can reuse the same client.
     */
    private Map<String, NamingService> namingServices = new ConcurrentHashMap<>(16,0.75f);

    /**
     * Held for a whole server swap; the other methods only test isLocked and throw rather than
     * block.
     */
    private ReentrantLock reLock = new ReentrantLock();

    @Autowired
    private ApplicationContext applicationContext;

    /*
     *获取当前环境变量
     */
    @Autowired
    Environment environment;

    /**
     * Double-checked creation under the ConfigService class monitor, so concurrent first callers
     * end up with a single client.
     */
    private void initConfigService() throws NacosException {
        if (configService == null) {
            synchronized (ConfigService.class) {
                if (configService == null) {
                    configService = NacosFactory.createConfigService(initConfigServer());
                }
            }
        }
    }

    /**
     * Entry point for every config call: returns the current client, creating it from the
     * configured config server on first use or after resetService.
     */
    protected ConfigService getConfigInstance() throws NacosException {
        if (configService == null) {
            initConfigService();
        }
        return configService;
    }

    /**
     * Drops the reference so the next getConfigInstance builds a fresh client from the current
     * settings.
     */
    public void resetService() {
        if (configService != null) {
            configService = null;
        }
    }

    @Override
    public String pullFromNacos(String namespace, String dataId, String groupId, long timeoutMs) throws Exception {
        // Fails fast with code 999998 while registerDefineConfigServer or
        // registerDefineDiscoveryServer holds reLock.
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        Map<String, Object> param = new HashMap<>();
        param.put("dataId", dataId);
        if (StringUtil.isEmpty(groupId)) {
            param.put("group", "DEFAULT_GROUP");
        } else {
            param.put("group", groupId);
        }

        if (!StringUtil.isEmpty(namespace)) {
            param.put("tenant", namespace);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/json;charset=UTF-8");
        headers.put("Accept", "text/plain;charset=UTF-8");
        return UnirestUtil.requestByGet("http://" + ipuNacosConfig.getConfigServerAddr() + "/nacos/v1/cs/configs",
            param, headers);
    }

    /**
     * Reads a config through the current ConfigService client; the sync methods below parse its
     * result as XML.
     */
    @Override
    public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        return getConfigInstance().getConfig(dataId, groupId, timeoutMs);
    }

    /**
     * Records a listener before it is sent to the server. Throws 999999 if the dataId@groupId pair
     * already has one, so each pair holds at most one listener.
     */
    private void cachedListener(String dataId, String groupId, Listener listener) throws NacosException {
        StringBuilder key = new StringBuilder();
        key.append(dataId).append("@").append(groupId);
        if (configListeners.containsKey(key.toString())) {
            throw new NacosException(999999, "监听已存在，不能重复添加！");
        }
        configListeners.put(key.toString(), listener);
        configLists.add(key.toString());
    }

    /**
     * Removes and returns the cached listener, because the client must be given the exact object
     * it registered. Throws 999998 when none is cached.
     */
    private Listener removeCachedListener(String dataId, String groupId) throws NacosException {
        StringBuilder key = new StringBuilder();
        key.append(dataId).append("@").append(groupId);
        if (!configListeners.containsKey(key.toString())) {
            throw new NacosException(999998, "监听不存在，不能删除！");
        }
        Listener listener = configListeners.get(key.toString());
        configLists.remove(key.toString());
        configListeners.remove(key.toString());

        return listener;
    }

    /**
     * Caches the listener first, so a duplicate is refused before any server call, then fetches
     * the config and subscribes in one client call.
     */
    @Override
    public String pullFromServerWithListener(String dataId, String groupId, long timeoutMs,
                                             Listener listener) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        cachedListener(dataId, groupId, listener);
        return getConfigInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
    }

    /**
     * Subscribes without reading. The cache entry lets removeListener find the listener again and
     * lets registerDefineConfigServer move it.
     */
    @Override
    public void addListener(String dataId, String groupId, Listener listener) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }

        cachedListener(dataId, groupId, listener);
        getConfigInstance().addListener(dataId, groupId, listener);
    }

    /**
     * Takes the listener from the cache and unhooks it from the current client, so only listeners
     * added through this class can be removed here.
     */
    @Override
    public void removeListener(String dataId, String groupId) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        Listener listener = removeCachedListener(dataId, groupId);
        getConfigInstance().removeListener(dataId, groupId, listener);
    }

    /**
     * Publishes content under dataId and group through the current client.
     */
    @Override
    public void pushConfigToServer(String dataId, String group, String content) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        getConfigInstance().publishConfig(dataId, group, content);
    }

    /**
     * Deletes the config and returns the client's success flag.
     */
    @Override
    public boolean removeConfigToServer(String dataId, String group) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        return getConfigInstance().removeConfig(dataId, group);
    }

    /**
     * Pulls the XML, parses it with Dom4jHelper, then passes the whole parsed content and the tag
     * "nacos" to the instance method parseIpuConfig on ipuConfigClass by reflection. The pull and
     * parse happen even when the target is null; that case only returns false.
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                                  Object ipuConfigClass) throws Exception {
        String configXml = this.pullFromServer(dataId, groupId, timeoutMs);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");

        if (!Objects.isNull(ipuConfigClass)) {
            ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig",
                new Object[] {dh.getAll(), "nacos"});
            return true;
        } else {
            return false;
        }
    }

    /**
     * Variant that takes a class name: returns true when that class's static parseIpuConfig
     * returns a non-null value.
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
                                                  String ipuConfigClass) throws Exception {
        return this.syncIpuConfig(this.pullFromServer(dataId, groupId, timeoutMs),
            ipuConfigClass) != null;
    }

    /**
     * Parses the XML and calls the static parseIpuConfig of the named class with the parsed
     * content and "nacos", returning its result. A null class name returns null without calling
     * anything.
     */
    @Override
    public Object syncIpuConfig(String xml,
                                String ipuConfigClass) throws Exception {
        Dom4jHelper dh = new Dom4jHelper(xml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            return ReflectUtil.invokeStaticMethod(ipuConfigClass, "parseIpuConfig",
                new Object[] {dh.getAll(), "nacos"});
        } else {
            return null;
        }
    }

    /**
     * Same as the object-target pull-and-sync, but subscribes the listener while pulling, so the
     * listener is cached and bound by the one-per-pair rule.
     */
    @Override
    public boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId,
                                                              long timeoutMs, Listener listener,
                                                              Object ipuConfigClass) throws Exception {
        String configXml = this.pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");

        if (!Objects.isNull(ipuConfigClass)) {
            ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig",
                new Object[] {dh.getAll(), "nacos"});
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverses registerService. It drops the cache entry, then deregisters through the shared
     * client when the address matches the configured discovery address, or otherwise through the
     * client stored at registration.
     */
    @Override
    public void deRegisterService(NacosService service) throws Exception {
        try {
            if (reLock.isLocked()) {
                throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
            }
            // The instance is rebuilt from the service, so ip, port, namespace, group and name
            // must match those used at registration for the instance id and the client key to line
            // up.
            Instance instance = initInstance(service);
            Properties properties = initRegisterServer(service.getDiscoveryServer());
            //先从缓存中拿出
            uncacheService(service);
            // 视为和ipu#同一集群
            if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(),
                service.getDiscoveryServer().getServerAddr())) {
                getNamingService(properties).deregisterInstance(service.getServiceName(), instance);
            } else {
                // Takes the stored client out of the map; if none is stored, a new client built
                // from the same properties is used.
                String key = namingServiceKey(instance, service);
                NamingService nacosNamingService = namingServices.containsKey(key) ? namingServices.remove(key)
                    : createNamingService(properties);
                nacosNamingService.deregisterInstance(service.getServiceName(), instance);
            }
        } catch (Exception e) {
            // Logged and rethrown so callers still see the failure.
            log.error("deRegisterService error:" + e.toString());
            throw e;
        }
    }

    /** The key under which registerService keeps the client of an instance on another server. */
    private String namingServiceKey(Instance instance, NacosService service) {
        return instance.getInstanceId() + "-" + service.getDiscoveryServer().getServerAddr();
    }

    /**
     * Stores or replaces the service under serviceName-serverAddr and appends the key only once,
     * so registering the same name on the same server again keeps one entry.
     */
    private void cacheService(NacosService service) {
        StringBuilder key = new StringBuilder();
        key.append(service.getServiceName()).append("-")
                .append(service.getDiscoveryServer().getServerAddr());
        serviceMaps.put(key.toString(), service);
        if (!serviceNames.contains(key.toString())) {
            serviceNames.add(key.toString());
        }
    }

    /**
     * The two-argument remove deletes the map entry only if it maps to an equal service, while the
     * key is removed from serviceNames regardless.
     */
    private void uncacheService(NacosService service) {
        StringBuilder key = new StringBuilder();
        key.append(service.getServiceName()).append("-")
                .append(service.getDiscoveryServer().getServerAddr());
        serviceMaps.remove(key.toString(), service);
        serviceNames.remove(key.toString());
    }

    /**
     * Caches the service before the remote call, so it stays cached even if that call throws.
     * Services at the configured address go through the lazily created shared client. Others get a
     * new client, kept under namingServiceKey for deRegisterService.
     */
    @Override
    public void registerService(NacosService service) throws Exception {
        try {
            if (reLock.isLocked()) {
                throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
            }
            Instance instance = initInstance(service);
            Properties properties = initRegisterServer(service.getDiscoveryServer());
            //先将注册的服务保存到缓存中
            cacheService(service);
            // 视为和ipu#同一集群
            if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(),
                service.getDiscoveryServer().getServerAddr())) {
                getNamingService(properties).registerInstance(service.getServiceName(), instance);
            } else {
                NamingService nacosNamingService = createNamingService(properties);
                nacosNamingService.registerInstance(service.getServiceName(), instance);
                namingServices.put(namingServiceKey(instance, service), nacosNamingService);
            }
        } catch (Exception e) {
            log.error("registerService error:" + e.toString());
            throw e;
        }
    }

    /**
     * Builds a service from key=value strings on top of getDefaultRegisterService and registers
     * it. Entries that do not split into exactly two parts are skipped: serviceName=order sets the
     * name, while a=b=c and x= are ignored. Other keys are set by reflection on the service when
     * it has that property, or else on its DiscoveryServer, where an empty value is ignored.
     */
    @Override
    public void registerService(String[] service) throws Exception {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        NacosService nacosService = getDefaultRegisterService();
        for (int i = 0; i < service.length; i++) {
            if (StringUtil.isEmpty(service[i])) {
                continue;
            }
            String[] param = service[i].split("=");
            if (param.length == 2) {
                if ("metadata".equals(param[0])) {
                    if (StringUtil.isEmpty(param[1])) {
                        continue;
                    }
                    // Colon-separated pairs read two at a time, so metadata=a:1:b:2 becomes {a=1,
                    // b=2}.
                    String[] mapValues = param[1].split(":");
                    Map<String, String> metadata = new HashMap<>();
                    for (int j = 0; j < mapValues.length; j += 2) {
                        metadata.put(mapValues[j], mapValues[j + 1]);
                    }
                    nacosService.setMetadata(metadata);
                } else {
                    // A property counts as present only when its current value is non-null, so a
                    // field the default service leaves null cannot be set this way.
                    if (!Objects.isNull(ReflectUtil.getProperty(nacosService, param[0]))) {
                        ReflectUtil.setProperty(nacosService, param[0], param[1]);
                    } else if (!Objects
                        .isNull(ReflectUtil.getProperty(nacosService.getDiscoveryServer(), param[0]))) {
                        if (StringUtil.isEmpty(param[1])) {
                            continue;
                        }
                        DiscoveryServer server = nacosService.getDiscoveryServer();
                        ReflectUtil.setProperty(server, param[0], param[1]);
                        nacosService.setDiscoveryServer(server);
                    }
                }
            }
        }
        this.registerService(nacosService);
    }

    /**
     * Builds the Nacos instance. An empty client ip, or a port of zero or less, falls back to the
     * configured register values. A SocketException from the ip lookup is logged and leaves the ip
     * unset.
     */
    private Instance initInstance(NacosService service) {
        Instance instance = new Instance();
        try {
            instance.setIp(StringUtil.isEmpty(service.getClientIp()) ? ipuNacosConfig.getRegisterClientIp()
                : service.getClientIp());
        } catch (SocketException e) {
            log.error("set client ip error:" + e.toString());
        }
        instance.setPort(
                service.getClientPort() <= 0 ? ipuNacosConfig.getRegisterClientPort() : service.getClientPort());
        instance.setWeight(service.getServiceWeight());
        instance.setEnabled(true);
        instance.setInstanceId(instance.getIp() + "#" + instance.getPort() + "#"
            + service.getDiscoveryServer().getNamespaces() + "#" + service.getGroupName() + "@@"
            + service.getServiceName());
        instance.setServiceName(service.getServiceName());
        instance.setClusterName(service.getClusterName());
        instance.setMetadata(service.getMetadata());
        return instance;
    }

    /**
     * Lazily creates the shared naming client. The properties matter only on the first call; later
     * calls return the existing client whatever is passed.
     */
    private NamingService getNamingService(Properties properties) throws NacosException {
        if (namingService == null) {
            synchronized (NamingService.class) {
                if (namingService == null) {
                    namingService = createNamingService(properties);
                }
            }
        }
        return namingService;
    }

    private NamingService createNamingService(Properties properties) throws NacosException {
        return NacosFactory.createNamingService(properties);
    }

    /**
     * Connection settings for the configured config server. Credentials are added only when
     * non-empty; the namespace is always added.
     */
    private Properties initConfigServer() {
        Properties properties = new Properties();
        properties.put("serverAddr", ipuNacosConfig.getConfigServerAddr());
        if (!StringUtil.isEmpty(ipuNacosConfig.getConfigUsername())) {
            properties.put("username", ipuNacosConfig.getConfigUsername());
        }
        if (!StringUtil.isEmpty(ipuNacosConfig.getConfigPassword())) {
            properties.put("password", ipuNacosConfig.getConfigPassword());
        }
        properties.put("namespace", ipuNacosConfig.getConfigNamespace());
        return properties;
    }

    /**
     * Settings for a config server supplied by the caller, used by registerDefineConfigServer.
     * Unlike the no-argument form, it adds the namespace only when non-empty.
     */
    private Properties initConfigServer(Server server) {
        Properties properties = new Properties();
        properties.put("serverAddr", server.getServerAddr());
        if (!StringUtil.isEmpty(server.getUserName())) {
            properties.put("username", server.getUserName());
        }
        if (!StringUtil.isEmpty(server.getDesUserPassword())) {
            properties.put("password", server.getDesUserPassword());
        }
        if (!StringUtil.isEmpty(server.getNamespaces())) {
            properties.put("namespace", server.getNamespaces());
        }
        return properties;
    }

    /**
     * Settings for a discovery server. An empty namespace falls back to the configured discovery
     * namespace; the retry, encoding and long-poll values are copied as given.
     */
    private Properties initRegisterServer(DiscoveryServer server) {
        Properties properties = new Properties();
        properties.put("serverAddr", server.getServerAddr());
        if (!StringUtil.isEmpty(server.getUserName())) {
            properties.put("username", server.getUserName());
        }
        if (!StringUtil.isEmpty(server.getDesUserPassword())) {
            properties.put("password", server.getDesUserPassword());
        }
        //服务端默认namespace
        properties.put("namespace",
        StringUtil.isEmpty(server.getNamespaces())? ipuNacosConfig.getDiscoveryNamespace():server.getNamespaces());
        properties.put("maxRetry", server.getMaxRetry());
        properties.put("configRetryTime", server.getConfigRetryTime());
        properties.put("encode", server.getEncode());
        properties.put("configLongPollTimeout", server.getConfigLongPollTimeout());
        properties.put("enableRemoteSyncConfig", server.getEnableRemoteSyncConfig());
        return properties;
    }

    /**
     * Discovery server built from the configured address, credentials and namespace.
     */
    @Override
    public DiscoveryServer getDefaultRegisterServer() {
        DiscoveryServer server = new DiscoveryServer();
        server.setServerAddr(ipuNacosConfig.getDiscoveryServerAddr());
        server.setUserName(ipuNacosConfig.getDiscoveryUsername());
        server.setDesUserPassword(ipuNacosConfig.getDiscoveryPassword());
        server.setNamespaces(ipuNacosConfig.getDiscoveryNamespace());
        return server;
    }

    /**
     * Default registration built from configuration. A configured port of 0 means the port the
     * embedded server bound, read from local.server.port; parseInt throws if that property is
     * absent or not a number.
     */
    @Override
    public NacosService getDefaultRegisterService() {
        NacosService nacosService = new NacosService();
        nacosService.setServiceName(ipuNacosConfig.getRegisterServiceName());
        try {
            nacosService.setClientIp(ipuNacosConfig.getRegisterClientIp());
        } catch (SocketException e) {
            log.error("get client ip error:" + e.toString());
        }
        if (0 == ipuNacosConfig.getRegisterClientPort()) {
            nacosService.setClientPort(Integer.parseInt(environment.getProperty("local.server.port")));
        } else {
            nacosService.setClientPort(ipuNacosConfig.getRegisterClientPort());
        }
        nacosService.setClusterName(ipuNacosConfig.getDiscoveryClusterName());
        nacosService.setGroupName(ipuNacosConfig.getRegisterGroup());
        nacosService.setServiceWeight(ipuNacosConfig.getRegisterWeight());

        //DiscoveryServer属性设置,从环境获取
        DiscoveryServer discoveryServer = getDefaultRegisterServer();
        //依次取 ipu、nacos、spring cloud 配置的注册中心地址
        if (StringUtil.isEmpty(environment.getProperty("ipu.nacos.server-addr"))){
            if (StringUtil.isEmpty(environment.getProperty("nacos.discovery.server-addr"))){
                if (StringUtil.isEmpty(environment.getProperty("spring.cloud.nacos.server-addr"))){
                    if (!StringUtil.isEmpty(environment.getProperty("spring.cloud.nacos.discovery.server-addr"))){
                        discoveryServer.setServerAddr(environment.getProperty("spring.cloud.nacos.discovery.server-addr"));
                    }
                } else {
                    discoveryServer.setServerAddr(environment.getProperty("spring.cloud.nacos.server-addr"));
                }
            } else {
                discoveryServer.setServerAddr(environment.getProperty("nacos.discovery.server-addr"));
            }
        } else {
            discoveryServer.setServerAddr(environment.getProperty("ipu.nacos.server-addr"));
        }

        // If none of the four properties is set, the address from getDefaultRegisterServer is
        // kept; the local default applies only when that address is empty too.
        if (StringUtil.isEmpty(discoveryServer.getServerAddr())) {
            discoveryServer.setServerAddr("127.0.0.1:8848");
        }
        nacosService.setDiscoveryServer(discoveryServer);
        return nacosService;
    }

    /**
     * Returns the cached registration for serviceName-serverAddr as a one-element list when there
     * is one; otherwise queries that server for all instances.
     */
    @Override
    public List<NacosService> getRegisterService(String serviceName,
                                                 String serverAddr) throws NacosException {
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }
        List<NacosService> services = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        key.append(serviceName).append("-").append(serverAddr);
        if (serviceMaps.containsKey(key.toString())) {
            services.add(serviceMaps.get(key.toString()));
        } else {
            // Reuses the config server's credentials and namespace, replacing only the address,
            // and shuts the temporary client down right after the query.
            Properties properties = initConfigServer();
            properties.put("serverAddr", serverAddr);
            NamingService nacosNamingService = createNamingService(properties);
            List<Instance> instances = nacosNamingService.getAllInstances(serviceName);
            nacosNamingService.shutDown();
            for (int i = 0; i < instances.size(); i++) {
                Instance instance = instances.get(i);
                NacosService service = initNacosService(instance);
                service.getDiscoveryServer().setServerAddr(serverAddr);
                services.add(service);
            }
        }
        return services;
    }

    private NacosService initNacosService(Instance instance) {
        NacosService service = new NacosService();
        service.setClientIp(instance.getIp());
        service.setClientPort(instance.getPort());
        service.setClusterName(instance.getClusterName());
        service.setEphemeral(Boolean.toString(instance.isEphemeral()));
        service.setHealthy(Boolean.toString(instance.isHealthy()));
        service.setMetadata(instance.getMetadata());
        service.setServiceName(instance.getServiceName());
        service.setServiceWeight(instance.getWeight());
        String instanceId = instance.getInstanceId();
        if (StringUtil.isEmpty(instanceId)
            || !instanceId.startsWith(instance.getIp() + "#" + instance.getPort() + "#")
            || !instanceId.endsWith("@@" + instance.getServiceName())) {
            return service;
        }
        String groupName = instanceId.substring(instanceId.lastIndexOf("#") + 1,
            instanceId.indexOf("@@"));
        String namespace = instanceId.substring((instance.getIp() + "#" + instance.getPort() + "#").length(),
                instanceId.lastIndexOf("#"));
        service.setGroupName(groupName);
        DiscoveryServer discoveryServer = new DiscoveryServer();
        discoveryServer.setNamespaces(namespace);
        service.setDiscoveryServer(discoveryServer);
        return service;
    }

    /**
     * Replaces the config client with one pointing at server while holding reLock, so concurrent
     * calls fail fast instead of reaching a half-replaced client. When syncListener is true,
     * cached listeners are moved across.
     */
    @Override
    public void registerDefineConfigServer(Server server,
                                           boolean syncListener) throws Exception {
        this.reLock.lock();
        try {
            if (syncListener) {
                // Must run before configService is replaced, because getConfigInstance returns
                // whichever client the field holds. Each failure is logged and the loop continues.
                this.configLists.forEach((String configKey) -> {
                    if (!StringUtil.isEmpty(configKey)) {
                        // Splits at the first @, e.g. app.xml@DEFAULT_GROUP gives app.xml and
                        // DEFAULT_GROUP.
                        String dataId = configKey.substring(0, configKey.indexOf("@"));
                        String groupId = configKey.substring(configKey.indexOf("@") + 1);
                        try {
                            getConfigInstance().removeListener(dataId, groupId,
                                configListeners.get(configKey));
                        } catch (NacosException e) {
                            log.error("removeListener error:" + e.toString());
                        }
                    }
                });
            }
            // The bean is replaced in the factory as well, so later lookups of the configService
            // bean get the new client.
            DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) applicationContext
                .getAutowireCapableBeanFactory();
            // 移除原config
            defaultListableBeanFactory.destroySingleton("configService");
            configService = NacosFactory.createConfigService(initConfigServer(server));
            // register
            defaultListableBeanFactory.registerSingleton("configService", configService);
            if (syncListener) {
                // Re-adds the same listener objects on the new client, in the order they were
                // first added.
                this.configLists.forEach((String configKey) -> {
                    if (!StringUtil.isEmpty(configKey)) {
                        String dataId = configKey.substring(0, configKey.indexOf("@"));
                        String groupId = configKey.substring(configKey.indexOf("@") + 1);
                        try {
                            getConfigInstance().addListener(dataId, groupId,
                                configListeners.get(configKey));
                        } catch (NacosException e) {
                            log.error("addListener error:" + e.toString());
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error("error:" + e.toString());
            throw e;
        } finally {
            // Released in finally, so a failed swap does not leave every other call rejected.
            this.reLock.unlock();
        }
    }

    /**
     * Replaces the shared naming client with one built from server while holding reLock. With
     * syncService, every cached service is moved to that server and registered on it.
     */
    @Override
    public void registerDefineDiscoveryServer(DiscoveryServer server,
                                              boolean syncService) throws Exception {
        this.reLock.lock();
        try {
            DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) applicationContext
                .getAutowireCapableBeanFactory();
            // 移除原namingService
            defaultListableBeanFactory.destroySingleton("namingService");
            namingService = createNamingService(initRegisterServer(server));
            // register
            defaultListableBeanFactory.registerSingleton("namingService", namingService);

            if (syncService) {
                // Iterates a copy because cacheService appends a new key when the address changes,
                // which would change the list being walked.
                List<String> oldServiceNames = new ArrayList<>();
                oldServiceNames.addAll(this.serviceNames);
                oldServiceNames.forEach(serviceName -> {
                    NacosService service = this.serviceMaps.get(serviceName);
                    // Changes the cached object itself, so it is cached again under its new
                    // serviceName-serverAddr key. A failed registration is logged and the rest
                    // continue.
                    service.setDiscoveryServer(server);
                    this.cacheService(service);
                    try {
                        namingService.registerInstance(service.getServiceName(),
                            initInstance(service));
                    } catch (NacosException e) {
                        log.error("registerInstance error:" + e.toString());
                    }
                });
            }
        } catch (Exception e) {
            log.error("error:" + e.toString());
            throw e;
        } finally {
            this.reLock.unlock();
        }
    }

    /**
     * Clears the local listener and service caches when the bean is destroyed.
     */
    @PreDestroy
    public void cleanConfig() {
        serviceMaps.clear();
        serviceNames.clear();
        configListeners.clear();
        configLists.clear();
    }

    @Override
    public String callService(String serviceName, String uri, Map<String, Object> param) throws Exception {
        StringBuilder builder = new StringBuilder(16);
        List<Instance> servicesList = namingService.getAllInstances(serviceName);
        if (servicesList != null && !servicesList.isEmpty()) {
            String result = null;
            // 依次调用各实例，返回第一个非空结果
            for (int i = 0; i < servicesList.size(); i++) {
                StringBuilder serviceUrl = new StringBuilder(256);
                serviceUrl.append("http://");
                serviceUrl.append(servicesList.get(i).getIp()).append(":").append(servicesList.get(i).getPort());
                serviceUrl.append(uri).append("?");
                if (!param.isEmpty()) {
                    Iterator<Map.Entry<String, Object>> it = param.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> entry = it.next();
                        serviceUrl.append(entry.getKey()).append("=").append(entry.getValue());
                        if (it.hasNext()) {
                            serviceUrl.append("&");
                        }
                    }
                }
                // Returns the first non-empty body. An exception is logged and the next instance
                // is tried, but on the last instance it is rethrown. If every instance answers
                // empty, the last result is returned, which may be null.
                try {
                    result = restTemplate.getForObject(serviceUrl.toString(), String.class);
                    if (!StringUtil.isEmpty(result)) {
                        return result;
                    }
                } catch (Exception e) {
                    log.error(e.toString());
                    if (i == servicesList.size() - 1) {
                        throw e;
                    }
                }
            }
            return result;
        }
        // Having no instances is reported as a returned message rather than an exception.
        builder.append("service ").append(serviceName).append(" not found.");
        log.error(builder.toString());
        return builder.toString();
    }

}
