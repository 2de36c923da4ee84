/*
 * Holds one service instance, either to register or as found in the registry. It keeps the name,
 * address, cluster, group, weight, flags and metadata, plus the registry server that the instance
 * belongs to. Each new object gets its own DiscoveryServer, so callers can set the registry
 * address through getDiscoveryServer().setServerAddr(...) without calling a setter first, as
 * RegistryTest does.
 */
package com.ai.ipu.nacos.entity;

import java.util.Map;

/**
 * 注册到 Nacos 的服务实例
 */
public class NacosService {

    private String serviceName;

    private String clientIp;

    private int clientPort;

    private String clusterName;

    private String groupName;

    /**
     * 0.0 until set; the test helper sets it to 1.
     */
    private double serviceWeight;

    /**
     * This field and healthy are strings, not booleans, and stay null until set.
     */
    private String ephemeral;

    private String healthy;

    /**
     * Null until set; RegistryTest puts "preserved.heart.beat.interval" here.
     */
    private Map<String, String> metadata;

    /**
     * Never null on a new object, but setDiscoveryServer accepts any value, including null.
     */
    private DiscoveryServer discoveryServer = new DiscoveryServer();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public double getServiceWeight() {
        return serviceWeight;
    }

    public void setServiceWeight(double serviceWeight) {
        this.serviceWeight = serviceWeight;
    }

    public String getEphemeral() {
        return ephemeral;
    }

    public void setEphemeral(String ephemeral) {
        this.ephemeral = ephemeral;
    }

    public String getHealthy() {
        return healthy;
    }

    public void setHealthy(String healthy) {
        this.healthy = healthy;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public DiscoveryServer getDiscoveryServer() {
        return discoveryServer;
    }

    public void setDiscoveryServer(DiscoveryServer discoveryServer) {
        this.discoveryServer = discoveryServer;
    }
}
