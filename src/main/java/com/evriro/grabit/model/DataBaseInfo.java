/*
 * Holds one database source's connection details and extraction scope as a fastjson bean. Fields
 * with an ordinal are written to JSON in ascending ordinal order, so hostname comes first and
 * duplicateQueryHistory last. Fields marked serialize = false are still filled when JSON is parsed
 * or a setter is called, but they are never written back out. These include the private key file
 * and its password, the file path, the metastore and the sqlsource names. The defaults are query
 * history off, a 30 minute block and a duplicate setting of 0.
 */
package com.evriro.grabit.model;

import com.alibaba.fastjson.annotation.JSONField;

public class DataBaseInfo {
    /**
     * The ordinal only sets where the key appears in written JSON; parsing accepts the keys in any
     * order.
     */
    @JSONField(ordinal = 0)
    private String hostname;
    @JSONField(ordinal = 1)
    private String port;
    @JSONField(ordinal = 2)
    private String username;
    @JSONField(ordinal = 3)
    private String password;
    @JSONField(ordinal = 4)
    private String database;
    /**
     * The scope lists are kept as single strings here; nothing in this class splits or checks
     * them.
     */
    @JSONField(ordinal = 5)
    private String extractedDbsSchemas;
    @JSONField(ordinal = 6)
    private String excludedDbsSchemas;
    @JSONField(ordinal = 7)
    private String extractedStoredProcedures;
    @JSONField(ordinal = 8)
    private String extractedViews;
    /**
     * A Boolean wrapper that starts at false. A JSON null replaces the default, and the getter
     * returns that null as is, unlike the block length below.
     */
    @JSONField(ordinal = 9)
    private Boolean enableQueryHistory = false;
    /**
     * Starts at 30; if JSON or the setter puts null here, the getter still reports 30.
     */
    @JSONField(ordinal = 10)
    private Integer queryHistoryBlockOfTimeInMinutes = 30;
    @JSONField(ordinal = 11)
    private String snowflakeDefaultRole;
    @JSONField(ordinal = 12)
    private String queryHistorySqlType;
    @JSONField(ordinal = 14)
    private String excludedHistoryDbsSchemas;
    /**
     * A primitive int, so a missing key leaves 0 and the value can never be null.
     */
    @JSONField(ordinal = 15)
    private int duplicateQueryHistory = 0;

    /**
     * Read from JSON and settable, but left out of any JSON this object is written to, so a saved
     * copy does not carry the key file or its password.
     */
    @JSONField(serialize = false)
    private String privateKeyFile;

    @JSONField(serialize = false)
    private String privateKeyFilePwd;

    /**
     * Like the other scope lists, this is one plain string, written under ordinal 14.
     */
    public String getExcludedHistoryDbsSchemas() {
        return excludedHistoryDbsSchemas;
    }

    public void setExcludedHistoryDbsSchemas(String excludedHistoryDbsSchemas) {
        this.excludedHistoryDbsSchemas = excludedHistoryDbsSchemas;
    }

    public int getDuplicateQueryHistory() {
        return duplicateQueryHistory;
    }

    public void setDuplicateQueryHistory(int duplicateQueryHistory) {
        this.duplicateQueryHistory = duplicateQueryHistory;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public String getPrivateKeyFilePwd() {
        return privateKeyFilePwd;
    }

    public void setPrivateKeyFilePwd(String privateKeyFilePwd) {
        this.privateKeyFilePwd = privateKeyFilePwd;
    }

    /**
     * Like the key fields, these five are input-only for JSON: they are parsed and settable but
     * never serialized.
     */
    @JSONField(serialize = false)
    private String filePath;

    @JSONField(serialize = false)
    private String metaStore;

    @JSONField(serialize = false)
    private String sqlsourceTableName;
    @JSONField(serialize = false)
    private String sqlsourceColumnQuerySource;
    @JSONField(serialize = false)
    private String sqlsourceColumnQueryName;

    public String getSqlsourceTableName() {
        return sqlsourceTableName;
    }

    public void setSqlsourceTableName(String sqlsourceTableName) {
        this.sqlsourceTableName = sqlsourceTableName;
    }

    public String getSqlsourceColumnQuerySource() {
        return sqlsourceColumnQuerySource;
    }

    public void setSqlsourceColumnQuerySource(String sqlsourceColumnQuerySource) {
        this.sqlsourceColumnQuerySource = sqlsourceColumnQuerySource;
    }

    public String getSqlsourceColumnQueryName() {
        return sqlsourceColumnQueryName;
    }

    public void setSqlsourceColumnQueryName(String sqlsourceColumnQueryName) {
        this.sqlsourceColumnQueryName = sqlsourceColumnQueryName;
    }

    public String getMetaStore() {
        return metaStore;
    }

    public void setMetaStore(String metaStore) {
        this.metaStore = metaStore;
    }

    public String getQueryHistorySqlType() {
        return queryHistorySqlType;
    }

    public void setQueryHistorySqlType(String queryHistorySqlType) {
        this.queryHistorySqlType = queryHistorySqlType;
    }

    public String getSnowflakeDefaultRole() {
        return snowflakeDefaultRole;
    }

    public void setSnowflakeDefaultRole(String snowflakeDefaultRole) {
        this.snowflakeDefaultRole = snowflakeDefaultRole;
    }

    public String getExtractedDbsSchemas() {
        return extractedDbsSchemas;
    }

    public void setExtractedDbsSchemas(String extractedDbsSchemas) {
        this.extractedDbsSchemas = extractedDbsSchemas;
    }

    public String getExcludedDbsSchemas() {
        return excludedDbsSchemas;
    }

    public void setExcludedDbsSchemas(String excludedDbsSchemas) {
        this.excludedDbsSchemas = excludedDbsSchemas;
    }

    /**
     * Can return null when JSON sets the key to null, so unboxing the result to boolean needs a
     * null check first.
     */
    public Boolean getEnableQueryHistory() {
        return enableQueryHistory;
    }

    public void setEnableQueryHistory(Boolean enableQueryHistory) {
        this.enableQueryHistory = enableQueryHistory;
    }

    /**
     * The field itself stays null; only the read falls back. Example: after
     * setQueryHistoryBlockOfTimeInMinutes(null) this getter gives 30, and after
     * setQueryHistoryBlockOfTimeInMinutes(45) it gives 45.
     */
    public Integer getQueryHistoryBlockOfTimeInMinutes() {
        return null == queryHistoryBlockOfTimeInMinutes ? 30 : queryHistoryBlockOfTimeInMinutes;
    }

    public void setQueryHistoryBlockOfTimeInMinutes(Integer queryHistoryBlockOfTimeInMinutes) {
        this.queryHistoryBlockOfTimeInMinutes = queryHistoryBlockOfTimeInMinutes;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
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

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }


    public String getExtractedStoredProcedures() {
        return extractedStoredProcedures;
    }

    public void setExtractedStoredProcedures(String extractedStoredProcedures) {
        this.extractedStoredProcedures = extractedStoredProcedures;
    }

    public String getExtractedViews() {
        return extractedViews;
    }

    public void setExtractedViews(String extractedViews) {
        this.extractedViews = extractedViews;
    }

}
