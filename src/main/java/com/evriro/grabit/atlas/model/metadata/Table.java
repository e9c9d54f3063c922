/*
 * Mutable bean for one table or view of a metadata database. Its columns are held as a list
 * exactly as setColumns receives it, and every field is null until set.
 */
package com.evriro.grabit.atlas.model.metadata;

import java.util.List;

/**
 * A table or view of the metadata JSON. isView is the string "true" or "false".
 */
public class Table {
    private String database;
    private String schema;
    private String name;
    /**
     * The flag is a string, not a boolean, so it has to be compared as text; null means it was
     * never set.
     */
    private String isView;
    private List<Column> columns;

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

    public String getIsView() {
        return isView;
    }

    public void setIsView(String isView) {
        this.isView = isView;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }
}
