package com.evriro.grabit.atlas.model.atlasentity;

/**
 * A reference to an entity saved before, by guid and type name.
 */
public class Instance {
    private String guid;
    private String typeName;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
