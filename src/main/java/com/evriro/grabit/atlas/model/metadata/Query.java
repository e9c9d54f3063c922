/*
 * Mutable bean for one source-code entry of a metadata export. It names its database and schema as
 * text, not by object, and every field is null until set.
 */
package com.evriro.grabit.atlas.model.metadata;

/**
 * Object source code of the metadata JSON: a view, procedure or function, or a query entry.
 */
public class Query {
    /**
     * This name is the only link from a query back to its database, because Metadata keeps its
     * queries apart from its databases.
     */
    private String database;
    private String schema;
    private String name;
    private String type;
    private String groupName;
    private String sourceCode;

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }
}
