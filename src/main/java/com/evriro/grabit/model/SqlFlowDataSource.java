/*
 * Read-only preset: the constructor sets ip, port and userId once and only getters follow, so a
 * preset cannot change after it is made.
 */
package com.evriro.grabit.model;

/**
 * SQLFlow preset that the "load config" button fills in.
 */
public class SqlFlowDataSource {
    private String ip;
    private String port;
    private String userId;

    public SqlFlowDataSource(String ip, String port, String userId) {
        this.ip = ip;
        this.port = port;
        this.userId = userId;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUserId() {
        return userId;
    }
}
