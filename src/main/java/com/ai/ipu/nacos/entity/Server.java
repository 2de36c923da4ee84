/*
 * Holds the address, user name, password and namespace of a Nacos server.
 * registerDefineConfigServer takes one to switch the config server, and DiscoveryServer extends it
 * for the registry.
 */
package com.ai.ipu.nacos.entity;

/**
 * Nacos 服务端
 */
public class Server {

    private String serverAddr;

    private String userName;

    private String desUserPassword;

    /**
     * Starts empty rather than null, unlike the other fields, so an unset namespace reads as an
     * empty string.
     */
    private String namespaces = "";

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDesUserPassword() {
        return desUserPassword;
    }

    public void setDesUserPassword(String desUserPassword) {
        this.desUserPassword = desUserPassword;
    }

    public String getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(String namespaces) {
        this.namespaces = namespaces;
    }
}
