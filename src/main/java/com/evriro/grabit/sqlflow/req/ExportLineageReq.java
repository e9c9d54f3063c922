/*
 * Bean of the values exportLineage reads: userId, token, jobId, tableToTable and format become
 * form fields, url is where they are posted, and downloadFilePath is where the reply is written.
 */
package com.evriro.grabit.sqlflow.req;

/**
 * One lineage export: which job to ask for, where to ask, and where to save the reply.
 */
public class ExportLineageReq {

    private String token;

    private String jobId;

    /**
     * A primitive, so it defaults to false and is always sent as "true" or "false", never left
     * out.
     */
    private boolean tableToTable;

    private String userId;

    private String url;

    /**
     * A relative path resolves against the working folder; exportLineage makes missing parent
     * folders and replaces any existing file.
     */
    private String downloadFilePath;

    private String format;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTableToTable() {
        return tableToTable;
    }

    public void setTableToTable(boolean tableToTable) {
        this.tableToTable = tableToTable;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
