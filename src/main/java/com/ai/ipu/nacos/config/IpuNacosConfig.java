package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.string.StringUtil;
import com.alibaba.nacos.api.annotation.NacosProperties;
import com.alibaba.nacos.spring.context.annotation.config.EnableNacosConfig;
import com.alibaba.nacos.spring.context.annotation.discovery.EnableNacosDiscovery;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * ipu nacos 配置，ipu.nacos.server-addr 为配置中心与注册中心的共同地址
 */
@Configuration
@EnableNacosConfig(globalProperties = @NacosProperties(
    serverAddr = IpuNacosConfig.CONFIG_SERVER_ADDR,
    username = "${ipu.nacos.config.username:}", password = "${ipu.nacos.config.password:}",
    namespace = "${ipu.nacos.config.namespace:}"))
@EnableNacosDiscovery(globalProperties = @NacosProperties(
    serverAddr = IpuNacosConfig.DISCOVERY_SERVER_ADDR,
    username = "${ipu.nacos.discovery.username:}", password = "${ipu.nacos.discovery.password:}",
    namespace = "${ipu.nacos.discovery.namespace:}"))
public class IpuNacosConfig {

    /**
     * Example: with only ipu.nacos.server-addr=a:1 set, this resolves to a:1. With
     * ipu.nacos.config.server-addr also set, that value wins for config only.
     */
    static final String CONFIG_SERVER_ADDR = "${ipu.nacos.config.server-addr:${ipu.nacos.server-addr:127.0.0.1:8848}}";

    static final String DISCOVERY_SERVER_ADDR = "${ipu.nacos.discovery.server-addr:${ipu.nacos.server-addr:127.0.0.1:8848}}";

    @Value(CONFIG_SERVER_ADDR)
    private String configServerAddr;

    @Value("${ipu.nacos.config.username:}")
    private String configUsername;

    @Value("${ipu.nacos.config.password:}")
    private String configPassword;

    @Value("${ipu.nacos.config.namespace:}")
    private String configNamespace;

    @Value(DISCOVERY_SERVER_ADDR)
    private String discoveryServerAddr;

    @Value("${ipu.nacos.discovery.username:}")
    private String discoveryUsername;

    @Value("${ipu.nacos.discovery.password:}")
    private String discoveryPassword;

    @Value("${ipu.nacos.discovery.namespace:}")
    private String discoveryNamespace;

    @Value("${ipu.nacos.discovery.cluster-name:DEFAULT}")
    private String discoveryClusterName;

    @Value("${ipu.nacos.register.service-name:}")
    private String registerServiceName;

    @Value("${ipu.nacos.register.client-ip:}")
    private String registerClientIp;

    /**
     * 0 when the property is absent; RegistryTest shows that the default registered port is then
     * the web server's actual port.
     */
    @Value("${ipu.nacos.register.client-port:0}")
    private int registerClientPort;

    @Value("${ipu.nacos.register.group:DEFAULT_GROUP}")
    private String registerGroup;

    /**
     * 1.0 when the property is absent, matching the weight that RegistryTest gives its own
     * instances.
     */
    @Value("${ipu.nacos.register.weight:1.0}")
    private double registerWeight;

    public String getConfigServerAddr() {
        return configServerAddr;
    }

    public String getConfigUsername() {
        return configUsername;
    }

    public String getConfigPassword() {
        return configPassword;
    }

    public String getConfigNamespace() {
        return configNamespace;
    }

    public String getDiscoveryServerAddr() {
        return discoveryServerAddr;
    }

    public String getDiscoveryUsername() {
        return discoveryUsername;
    }

    public String getDiscoveryPassword() {
        return discoveryPassword;
    }

    public String getDiscoveryNamespace() {
        return discoveryNamespace;
    }

    public String getDiscoveryClusterName() {
        return discoveryClusterName;
    }

    public String getRegisterServiceName() {
        return registerServiceName;
    }

    /**
     * 注册的客户端 IP，未配置时取本机第一个非回环 IPv4 地址
     */
    public String getRegisterClientIp() throws SocketException {
        // A configured value is returned as it is, without checking that it belongs to this host;
        // an empty value counts as unset.
        if (!StringUtil.isEmpty(registerClientIp)) {
            return registerClientIp;
        }
        // Interfaces and their addresses are walked in the order the JDK lists them, and the first
        // IPv4 address that is not loopback wins; IPv6 addresses are skipped.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // Reached only when no interface has a non-loopback IPv4 address; the result is the JVM's
        // loopback address.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public int getRegisterClientPort() {
        return registerClientPort;
    }

    public String getRegisterGroup() {
        return registerGroup;
    }

    public double getRegisterWeight() {
        return registerWeight;
    }
}
