/*
 * Bean with the url, user name and password that SqlFlowToNeo4j.toNeo4j takes as separate
 * arguments; no value is checked here.
 */
package com.evriro.grabit.model;

/**
 * Neo4j connection settings. The no-argument constructor lets fastjson fill it from a config.
 */
public class Neo4jConnection {
    private String url;
    private String userName;
    private String password;

    public Neo4jConnection() {
    }

    /**
     * Sets all three at once; with the no-argument constructor the fields stay null until a setter
     * runs.
     */
    public Neo4jConnection(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
