/*
 * Wraps a Collection object for persistence and keeps its string id in step with the wrapped
 * object's identifier in both directions. setId and setCollection push the stored id into the
 * collection, and copyExtendedDataFromTransferObject pulls the collection's id back into the
 * field.
 */
package com.weldero.server.collection.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collection.Collection;

public class CollectionEntity implements TeamsEntity {

	
    private String _id;
    private Collection _collection;
    private long _collectionSourceId;


    public CollectionEntity() {
    }

    public TeamsIdentifier getEntityId() {
        // Builds a new identifier from the stored string on each call.
        return new TeamsIdentifier(_id);
    }

    public Collection getCollection() {
        return _collection;
    }

    public void setCollection(Collection collection) {
        _collection = collection;

        // When an id was set before the collection, it overwrites the collection's id; with no id
        // set, the collection keeps its own.
        if ( null != _id ) {
            // id is known, setting id on extended data
            _collection.setId(new TeamsIdentifier(_id));
        }
    }

    /**
     * The field is a primitive long, so passing null to the setter throws a NullPointerException
     * during unboxing.
     */
    public Long getCollectionSourceId() {
        return _collectionSourceId;
    }

    public void setCollectionSourceId(Long collectionSourceId) {
        this._collectionSourceId = collectionSourceId;
    }    
    
    public void copyExtendedDataFromTransferObject() {
        // Needs a collection set first; a collection without an id leaves the stored id unchanged.
        if ( null != _collection.getId() ) {
            _id = _collection.getId().asString();
        }
    }

    protected String getId(){
        return _id;
    }

    protected void setId(String id) {
        _id = id;
        if ( null != _collection ) {
            _collection.setId(new TeamsIdentifier(_id));
        }
    }
}
