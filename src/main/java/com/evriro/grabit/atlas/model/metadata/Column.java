/*
 * Plain bean for one column read from the metadata JSON, holding its name, data type text and
 * comment, each null until set.
 */
package com.evriro.grabit.atlas.model.metadata;

/**
 * A column of a metadata table.
 */
public class Column {
    private String name;
    private String dataType;
    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
