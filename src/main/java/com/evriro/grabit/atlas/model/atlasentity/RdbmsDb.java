/*
 * Mutable bean holding the attribute values of one database entity, with a getter and setter for
 * each field and every field null until set. contact_info keeps its underscore in the accessor
 * names.
 */
package com.evriro.grabit.atlas.model.atlasentity;

/**
 * Attributes of a database entity; instance points at its server.
 */
public class RdbmsDb {
    private String name;
    private String qualifiedName;
    private String contact_info;
    private String type;
    private String createdBy;
    /**
     * Points up to the server entity by guid and type name through Instance, without embedding
     * that entity's attributes.
     */
    private Instance instance;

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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }
}
