/*
 * Mutable bean holding the attribute values of one column entity, with a getter and setter for
 * each field and every field null until set. The snake_case names contact_info and data_type keep
 * their underscore in the accessor names too, as in getData_type, so the bean property names keep
 * it as well.
 */
package com.evriro.grabit.atlas.model.atlasentity;

/**
 * Attributes of a column entity; table points at its table.
 */
public class RdbmsColumn {
    private String name;
    private String qualifiedName;
    private String contact_info;
    private String type;
    private String createdBy;
    private String comment;
    private String data_type;
    /**
     * Holds a reference to the owning table by guid and type name, per Instance one saved before,
     * rather than the table's own attributes.
     */
    private Instance table;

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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public Instance getTable() {
        return table;
    }

    public void setTable(Instance table) {
        this.table = table;
    }
}
