/*
 * Wraps the entities of one bulk request in a single list, held as given and null until set.
 */
package com.evriro.grabit.atlas.model.atlasentity;

import java.util.List;

/**
 * Body of a bulk entity request.
 */
public class AtlasEntity {
    private List<BaseEntity> entities;

    public List<BaseEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<BaseEntity> entities) {
        this.entities = entities;
    }
}
