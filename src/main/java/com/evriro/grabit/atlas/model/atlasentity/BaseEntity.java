package com.evriro.grabit.atlas.model.atlasentity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One entity of a bulk request. Each new entity takes the next negative number (-1, -2, ...) as its
 * temporary guid; Atlas answers guidAssignments keyed by these, which AtlasClient sorts by key and
 * pairs with the submitted entities by position.
 */
public class BaseEntity {
    private static final AtomicLong NEXT_GUID = new AtomicLong();

    private String guid = String.valueOf(NEXT_GUID.decrementAndGet());
    private String typeName;
    private Object attributes;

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

    public Object getAttributes() {
        return attributes;
    }

    public void setAttributes(Object attributes) {
        this.attributes = attributes;
    }
}
