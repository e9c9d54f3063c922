package com.evriro.grabit.model;

/**
 * SQLFlow preset that the "load config" button fills in.
 */
public class SqlFlowDataSource {
    private String ip;
    private String port;
    private String userId;

    public SqlFlowDataSource() {
    }

    public SqlFlowDataSource(String ip, String port, String userId) {
        this.ip = ip;
        this.port = port;
        this.userId = userId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
