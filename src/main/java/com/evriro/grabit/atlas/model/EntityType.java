package com.evriro.grabit.atlas.model;

/**
 * Atlas entity types written by AtlasHandler. The %s in each name is the database vendor, the
 * same names that create_model.txt registers.
 */
public enum EntityType {
    RDBMS_INSTANCE("%s_rdbms_instance"),
    RDBMS_DB("%s_rdbms_db"),
    RDBMS_TABLE("%s_rdbms_table"),
    RDBMS_COLUMN("%s_rdbms_column"),
    RDBMS_PROCESS("%s_rdbms_process");

    private final String name;

    EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
