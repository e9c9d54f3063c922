/*
 * Mutable bean naming one synonym by database, schema and name; it holds no target object, and
 * every field is null until set.
 */
package com.evriro.grabit.atlas.model.metadata;

/**
 * A synonym of a metadata database.
 */
public class Synonym {
    private String database;
    private String schema;
    private String name;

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
}
