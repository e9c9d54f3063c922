/*
 * Mutable bean holding the attribute values of one table or view entity, with a getter and setter
 * for each field and every field null until set. Among these attribute beans only this one has
 * owner alongside createdBy.
 */
package com.evriro.grabit.atlas.model.atlasentity;

/**
 * Attributes of a table or view entity; db points at its database.
 */
public class RdbmsTable {
    private String name;
    private String qualifiedName;
    private String contact_info;
    private String type;
    private String owner;
    private String createdBy;
    /**
     * Points up to the database entity by guid and type name; RdbmsColumn.table in turn points at
     * a table like this one.
     */
    private Instance db;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String getContact_info() {
        return contact_info;
    }

    public void setContact_info(String contact_info) {
        this.contact_info = contact_info;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Instance getDb() {
        return db;
    }

    public void setDb(Instance db) {
        this.db = db;
    }
}
