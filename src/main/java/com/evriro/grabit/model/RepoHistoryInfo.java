/*
 * Plain bean for a Git repository source: its url, the credential fields username, password and
 * sshkeyPath, and two paths. Every field starts null, and nothing here checks or defaults them, so
 * any of them may be null when read.
 */
package com.evriro.grabit.model;

/**
 * Git repository source settings. downloadFilePath and oldPath record where the clone landed.
 */
public class RepoHistoryInfo {
    private String url;
    private String username;
    private String password;
    /**
     * Kept alongside username and password; nothing here requires one kind of credential over the
     * other.
     */
    private String sshkeyPath;
    private String downloadFilePath;
    private String oldPath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getSshkeyPath() {
        return sshkeyPath;
    }

    public void setSshkeyPath(String sshkeyPath) {
        this.sshkeyPath = sshkeyPath;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }
}
