/*
 * Mutable bean holding the attribute values of the database server entity. It is the top of the
 * chain that RdbmsDb, RdbmsTable and RdbmsColumn climb through their Instance references. It holds
 * no reference of its own, and every field is null until set.
 */
package com.evriro.grabit.atlas.model.atlasentity;

/**
 * Attributes of the database server entity.
 */
public class RdbmsInstance {
    private String name;
    private String qualifiedName;
    private String contact_info;
    private String type;
    private String hostname;
    private String createdBy;
    /**
     * rdbms_type keeps its underscore in getRdbms_type and setRdbms_type, so the bean property is
     * rdbms_type as well.
     */
    private String rdbms_type;
    private String platform;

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

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getRdbms_type() {
        return rdbms_type;
    }

    public void setRdbms_type(String rdbms_type) {
        this.rdbms_type = rdbms_type;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
