/*
 * Mutable bean for one database of a metadata export. tables and synonyms are lists held as the
 * setters receive them, and they stay null, not empty, until set.
 */
package com.evriro.grabit.atlas.model.metadata;

import java.util.List;

/**
 * A database of the metadata JSON with its tables and synonyms.
 */
public class Database {
    private String name;
    private List<Table> tables;
    private List<Synonym> synonyms;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public List<Synonym> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<Synonym> synonyms) {
        this.synonyms = synonyms;
    }
}
