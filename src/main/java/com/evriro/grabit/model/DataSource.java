/*
 * Describes one database to extract from and turns its comma-separated scope lists into normalized
 * name patterns. The long constructor decrypts the password with EncryptUtil and splits the four
 * list strings through the String setters. The short constructor stores the password as given and
 * leaves the lists null. The arrays keep the raw pieces, and each getter builds a fresh normalized
 * copy from them using the dbType and database set at that moment, so those two must be in place
 * before the lists are read.
 */
package com.evriro.grabit.model;

import com.evriro.grabit.util.EncryptUtil;
import com.evriro.grabit.util.StrUtil;

public class DataSource {
    private String hostName;
    private String port;
    private String account;
    private String password;
    private String database;
    private String dbType;
    private String metaStore;

    private String privateKeyFile;
    private String privateKeyFilePwd;

    public void setMetaStore(String metaStore) {
        this.metaStore = metaStore;
    }

    /**
     * Raw comma pieces, untrimmed and unnormalized; the getters do all cleanup on a copy.
     */
    private String[] extractedDbsSchemas;

    /**
     * Stores the array as given, with no blank check or splitting. This name is overloaded with a
     * String version, so a bare null literal argument does not compile, because it matches both.
     */
    public void setExtractedDbsSchemas(String[] extractedDbsSchemas) {
        this.extractedDbsSchemas = extractedDbsSchemas;
    }

    public void setExcludedDbsSchemas(String[] excludedDbsSchemas) {
        this.excludedDbsSchemas = excludedDbsSchemas;
    }

    public void setExtractedStoredProcedures(String[] extractedStoredProcedures) {
        this.extractedStoredProcedures = extractedStoredProcedures;
    }

    public void setExtractedViews(String[] extractedViews) {
        this.extractedViews = extractedViews;
    }

    private String[] excludedDbsSchemas;
    private String[] extractedStoredProcedures;
    private String[] extractedViews;

    private String snowflakeDefaultRole;
    private String queryHistorySqlType;

    private Boolean enableQueryHistory = false;
    /**
     * Defaults to 30, but unlike the block length in DataBaseInfo the getter has no fallback, so a
     * null set here comes back as null.
     */
    private Integer min = 30;

    private String excludedHistoryDbsSchemas;
    private int duplicateQueryHistory = 0;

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

    private String sqlsourceTableName;
    private String sqlsourceColumnQuerySource;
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

    /**
     * Writes the same metaStore field as setMetaStore.
     */
    public void setMetaStoreDbType(String metaStoreDbType) {
         metaStore = metaStoreDbType;
    }

    /**
     * Trims hostName and port, so either being null throws NullPointerException. The password is
     * stored as passed, without decryption, and all four scope lists stay null.
     */
    public DataSource(String hostName, String port, String account, String password, String database, String dbType) {
        this.hostName = hostName.trim();
        this.port = port.trim();
        this.account = account;
        this.password = password;
        this.database = database;
        this.dbType = dbType;
    }

    /**
     * Here only hostName is trimmed; port is kept exactly as passed.
     */
    public DataSource(String hostName, String port, String account, String password, String database, String dbType,
                      String extractedDbsSchemasStr, String excludedDbsSchemasStr, String extractedStoredProceduresStr,
                      String extractedViewsStr) {
        this.hostName = hostName.trim();
        this.port = port;
        this.account = account;
        // The password handed in is run through EncryptUtil.decryption, so getPassword returns
        // that result rather than the argument.
        this.password = EncryptUtil.decryption(password);
        this.database = database;
        this.dbType = dbType;
        setExtractedDbsSchemas(extractedDbsSchemasStr);
        setExcludedDbsSchemas(excludedDbsSchemasStr);
        setExtractedStoredProceduresStr(extractedStoredProceduresStr);
        setExtractedViewsStr(extractedViewsStr);
    }

    public String getQueryHistorySqlType() {
        return queryHistorySqlType;
    }

    public void setQueryHistorySqlType(String queryHistorySqlType) {
        this.queryHistorySqlType = queryHistorySqlType;
    }

    public Boolean getEnableQueryHistory() {
        return enableQueryHistory;
    }

    public void setEnableQueryHistory(Boolean enableQueryHistory) {
        this.enableQueryHistory = enableQueryHistory;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }


    /**
     * When StrUtil.isBlank reports the string blank, the array becomes null. Otherwise the whole
     * string is trimmed once and split on commas, keeping any spaces inside the pieces. Example: "
     * a, b " gives ["a", " b"], and "a,b," gives ["a", "b"] because split drops trailing empty
     * pieces.
     */
    public void setExtractedDbsSchemas(String extractedDbsSchemas) {
        this.extractedDbsSchemas = (StrUtil.isBlank(extractedDbsSchemas) ? null : extractedDbsSchemas.trim().split(","));
    }


    public void setExcludedDbsSchemas(String excludedDbsSchemas) {
        this.excludedDbsSchemas = (StrUtil.isBlank(excludedDbsSchemas) ? null : excludedDbsSchemas.trim().split(","));
    }

    /**
     * Parses the same way as the schema setters, despite the Str suffix that the array setter
     * lacks.
     */
    public void setExtractedStoredProceduresStr(String extractedStoredProceduresStr) {
        this.extractedStoredProcedures = (StrUtil.isBlank(extractedStoredProceduresStr) ? null : extractedStoredProceduresStr.trim().split(","));
    }

    public void setExtractedViewsStr(String extractedViewsStr) {
        this.extractedViews = (StrUtil.isBlank(extractedViewsStr) ? null : extractedViewsStr.trim().split(","));
    }

    public String getSnowflakeDefaultRole() {
        return snowflakeDefaultRole;
    }

    public void setSnowflakeDefaultRole(String snowflakeDefaultRole) {
        this.snowflakeDefaultRole = snowflakeDefaultRole;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }


    /**
     * Returns null when nothing was set. Otherwise it builds a new normalized array on every call,
     * so changing the returned array does not touch the stored pieces.
     */
    public String[] getExcludedDbsSchemas() {
        return normalizeSchemaNames(excludedDbsSchemas);
    }

    public String[] getExtractedDbsSchemas() {
        return normalizeSchemaNames(extractedDbsSchemas);
    }

    public String[] getExtractedStoredProcedures() {
        return normalizeObjectNames(extractedStoredProcedures);
    }

    public String[] getExtractedViews() {
        return normalizeObjectNames(extractedViews);
    }

    /**
     * Turns each procedure or view name into a dotted pattern. With one part, "p" becomes "p.p.*"
     * for mysql, oracle and teradata, and "p.*.*" for any other dbType. With two parts, "db/p"
     * becomes "db.p", then "db.db.p" for those three types or "db.p.*" otherwise. Names with three
     * or more parts are only trimmed and slash-converted.
     */
    private String[] normalizeObjectNames(String[] names) {
        if (null!=names){
            // A copy, so that the stored names stay as given and every call gives the same result.
            names = names.clone();
            String[] result = new String[names.length];
            for(int i=0;i<names.length;i++){
                names[i] = names[i].trim();
                // Slashes are accepted as separators and turned into dots before the parts are
                // counted.
                names[i] = names[i].replaceAll("/",".");
                // The dot is escaped because split takes a regular expression, and an unescaped
                // dot would match every character.
                String[] parts = names[i].split("\\.");
                if (parts.length == 1){
                    if ("mysql".equals(dbType) || "oracle".equals(dbType) || "teradata".equals(dbType))
                         names[i] = names[i]+"."+names[i]+".*";
                    else
                         names[i] = names[i]+".*.*";
                }else if (parts.length == 2){
                    if ("mysql".equals(dbType) || "oracle".equals(dbType) || "teradata".equals(dbType))
                        names[i] = parts[0]+"."+names[i];
                    else
                       names[i] = names[i]+".*";
                }
                result[i] = names[i];
            }
            return result;
        }
        return null;
    }

    private String[] normalizeSchemaNames(String[] names) {
        if (null!=names){
            // As with object names, a copy: the stored names are not quoted again on the next call.
            names = names.clone();
            String[] result = new String[names.length];
            for(int i=0;i<names.length;i++){
                names[i] = names[i].trim();
                names[i] = names[i].replaceAll("\\.","/");
                String[] parts = names[i].split("/");
                // The parts were counted before quoting, so the backticks never change the part
                // count. The quotes wrap the whole entry, slashes included.
                if ("mysql".equals(dbType))
                    names[i] = "`"+names[i]+"`";
                // Only single-part names get a database prefix; entries that already name two or
                // more parts are left as they are.
                if (parts.length < 2) {
                    if ("mysql".equals(dbType) || "oracle".equals(dbType) || "teradata".equals(dbType)) {
                        // mysql, teradata and oracle names are kept without a database prefix
                    } else {
                        if (!StrUtil.isBlank(database))
                            names[i] = database + "/" + names[i];
                        else
                            names[i] = "*/" + names[i];
                    }
                }
                result[i] = names[i];
           }
            return result;
        }
        return null;
    }

}
