/*
 * Root bean of a metadata export: header values that describe the export, plus the databases and
 * queries it contains. Databases hold tables and synonyms, and tables hold columns. Queries sit
 * beside the databases at the top and name their database by text rather than by object.
 */
package com.evriro.grabit.atlas.model.metadata;

import java.util.List;

/**
 * One metadata export (database, DDL dump or custom folder) as read from its JSON file.
 */
public class Metadata {
    private String createdBy;
    private String dialect;
    private String exportId;
    /**
     * exportTime is a primitive long, so it reads as 0 rather than null when never set; every
     * other field starts null.
     */
    private long exportTime;
    private String physicalInstance;
    private String userAccountId;
    /**
     * Both lists are stored by reference as the setters receive them, not copied, so later changes
     * to the caller's list show through.
     */
    private List<Database> databases;
    private List<Query> queries;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getExportId() {
        return exportId;
    }

    public void setExportId(String exportId) {
        this.exportId = exportId;
    }

    public long getExportTime() {
        return exportTime;
    }

    public void setExportTime(long exportTime) {
        this.exportTime = exportTime;
    }

    public String getPhysicalInstance() {
        return physicalInstance;
    }

    public void setPhysicalInstance(String physicalInstance) {
        this.physicalInstance = physicalInstance;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public List<Database> getDatabases() {
        return databases;
    }

    public void setDatabases(List<Database> databases) {
        this.databases = databases;
    }

    public List<Query> getQueries() {
        return queries;
    }

    public void setQueries(List<Query> queries) {
        this.queries = queries;
    }
}
