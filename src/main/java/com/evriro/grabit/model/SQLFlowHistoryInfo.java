/*
 * Plain bean for the SQLFlow server address and the user id and secret; all fields are text and
 * start null.
 */
package com.evriro.grabit.model;

/**
 * SQLFlow server settings of the JSON config.
 */
public class SQLFlowHistoryInfo {
    private String server;
    /**
     * The port is stored as text, so it is never parsed or range-checked here.
     */
    private String serverPort;
    private String userId;
    private String userSecret;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserSecret() {
        return userSecret;
    }

    public void setUserSecret(String userSecret) {
        this.userSecret = userSecret;
    }
}
