package com.evriro.grabit.constant;

/**
 * One pg_dump entry: the name, type, schema and owner of its "-- Name:" header line, and the
 * statement text below it in detail.
 */
public class DDLConstant {
    private String name;
    private String type;
    private String owner;
    private String schema;
    private String detail;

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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
