/*
 * Carries the options of one metadata-lineage request as plain mutable properties that are set and
 * read one by one, with no validation or defaults.
 */
package com.evriro.grabit.sqlflow.req;

public class MetadataLineageReq {
    private String downloadPath;
    private String dbVendor;
    private String userId;
    /**
     * The option flags are boxed Boolean, so each can also be null, which stays distinct from an
     * explicit true or false.
     */
    private Boolean hideColumn;
    private Boolean ignoreFunction;
    private Boolean ignoreRecordSet;
    private String url;
    private Boolean showLinkOnly;
    /**
     * Holds whatever array reference the setter was given; the getter returns that same array, so
     * changes made through either side are visible to the other.
     */
    private String[] showRelationType;
    private Boolean simpleOutput;
    /**
     * Nothing here ties sqlfile to sqltext: both may be set, or neither, and the class does not
     * choose between them.
     */
    private String sqlfile;
    private String sqltext;
    /**
     * Stored and returned exactly as given; the class does no masking or checking of this value.
     */
    private String token;

    public Boolean getIgnoreRecordSet() {
        return ignoreRecordSet;
    }

    public void setIgnoreRecordSet(Boolean ignoreRecordSet) {
        this.ignoreRecordSet = ignoreRecordSet;
    }

    public String getDbVendor() {
        return dbVendor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDbVendor(String dbVendor) {
        this.dbVendor = dbVendor;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getHideColumn() {
        return hideColumn;
    }

    public void setHideColumn(Boolean hideColumn) {
        this.hideColumn = hideColumn;
    }

    public Boolean getIgnoreFunction() {
        return ignoreFunction;
    }

    public void setIgnoreFunction(Boolean ignoreFunction) {
        this.ignoreFunction = ignoreFunction;
    }

    public Boolean getShowLinkOnly() {
        return showLinkOnly;
    }

    public void setShowLinkOnly(Boolean showLinkOnly) {
        this.showLinkOnly = showLinkOnly;
    }

    public String[] getShowRelationType() {
        return showRelationType;
    }

    public void setShowRelationType(String[] showRelationType) {
        this.showRelationType = showRelationType;
    }

    public Boolean getSimpleOutput() {
        return simpleOutput;
    }

    public void setSimpleOutput(Boolean simpleOutput) {
        this.simpleOutput = simpleOutput;
    }

    public String getSqlfile() {
        return sqlfile;
    }

    public void setSqlfile(String sqlfile) {
        this.sqlfile = sqlfile;
    }

    public String getSqltext() {
        return sqltext;
    }

    public void setSqltext(String sqltext) {
        this.sqltext = sqltext;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
