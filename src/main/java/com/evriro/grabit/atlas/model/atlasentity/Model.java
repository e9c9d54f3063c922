package com.evriro.grabit.atlas.model.atlasentity;

/**
 * A reference to a table or process entity by guid: the inputs and outputs of a process.
 */
public class Model {
    private String guid;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
