/*
 * Extends Server with client tuning values for a registry connection. All of them are strings with
 * defaults: 3 for maxRetry, 2000 for configRetryTime, UTF-8 for encode, 30000 for
 * configLongPollTimeout and false for enableRemoteSyncConfig. Each new NacosService creates one of
 * these, so these defaults apply unless a setter replaces them.
 */
package com.ai.ipu.nacos.entity;

/**
 * Nacos 注册中心服务端
 */
public class DiscoveryServer extends Server {

    private String maxRetry = "3";

    private String configRetryTime = "2000";

    private String encode = "UTF-8";

    private String configLongPollTimeout = "30000";

    private String enableRemoteSyncConfig = "false";

    public String getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(String maxRetry) {
        this.maxRetry = maxRetry;
    }

    public String getConfigRetryTime() {
        return configRetryTime;
    }

    public void setConfigRetryTime(String configRetryTime) {
        this.configRetryTime = configRetryTime;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public String getConfigLongPollTimeout() {
        return configLongPollTimeout;
    }

    public void setConfigLongPollTimeout(String configLongPollTimeout) {
        this.configLongPollTimeout = configLongPollTimeout;
    }

    public String getEnableRemoteSyncConfig() {
        return enableRemoteSyncConfig;
    }

    public void setEnableRemoteSyncConfig(String enableRemoteSyncConfig) {
        this.enableRemoteSyncConfig = enableRemoteSyncConfig;
    }
}
