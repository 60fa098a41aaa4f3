/*
 * Persists a CollectionShareAccessInfo under its own Long id, while the entity id is read from the
 * wrapped share info.
 */
package com.weldero.server.collection.entity.security;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collection.security.CollectionShareAccessInfo;

import java.io.Serializable;

public class CollectionShareAccessInfoEntity implements TeamsEntity, Serializable {

    /**
     * Separate from the entity id, which comes from the wrapped share info rather than this field.
     */
    private Long id;
    private CollectionShareAccessInfo _collectionShareAccessInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CollectionShareAccessInfo getCollectionShareAccessInfo() {
        return _collectionShareAccessInfo;
    }

    public void setCollectionShareAccessInfo(CollectionShareAccessInfo collectionShareAccessInfo) {
        this._collectionShareAccessInfo = collectionShareAccessInfo;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        // Requires the share info to be set first; otherwise this throws a NullPointerException.
        return _collectionShareAccessInfo.getId();
    }
}
