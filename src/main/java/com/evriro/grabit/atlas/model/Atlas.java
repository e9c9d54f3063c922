/*
 * Holds the four Atlas connection settings as plain strings, filled either through the no-argument
 * constructor and setters or all at once by the four-argument constructor. validation reports
 * whether none of them is blank, and server joins host and port into the base URL.
 */
package com.evriro.grabit.atlas.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.evriro.grabit.util.StrUtil;

/**
 * Atlas server settings, read from the config's atlasServer key.
 */
public class Atlas {
    /**
     * The ordinal values fix the order in which fastjson writes the keys: host, port, username,
     * then password.
     */
    @JSONField(ordinal = 0)
    private String host;
    @JSONField(ordinal = 1)
    private String port;
    @JSONField(ordinal = 2)
    private String username;
    @JSONField(ordinal = 3)
    private String password;

    public Atlas() {
    }

    public Atlas(String host, String port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * All four settings must be given.
     */
    public boolean validation() {
        return !StrUtil.isBlank(host) && !StrUtil.isBlank(port) && !StrUtil.isBlank(username) && !StrUtil.isBlank(password);
    }

    /**
     * Base URL that the client puts /api/atlas/v2/... after, for example http://127.0.0.1:21000.
     */
    public String server() {
        return "http://" + host + ":" + port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
