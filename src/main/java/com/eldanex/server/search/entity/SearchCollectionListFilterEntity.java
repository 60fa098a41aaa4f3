/*
 * Holds one link between a saved search (a numeric id) and a collection identifier, plus this
 * link's own numeric id. The id stays null until setId is called. The no-argument constructor
 * leaves all three fields null, so the fields are filled through the setters.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class SearchCollectionListFilterEntity implements TeamsEntity
{
    private Long _searchId = null;
    private TeamsIdentifier _collectionId = null;
    private Long _id = null;
    
    public SearchCollectionListFilterEntity(Long searchId, TeamsIdentifier collectionId)
    {
        _searchId = searchId;
        _collectionId = collectionId;
    }

    public SearchCollectionListFilterEntity()
    {
    }
    
    public Long getId()
    {
        return _id;
    }

    public void setId(Long id)
    {
        _id = id;
    }

    public Long getSearchId()
    {
        return _searchId;
    }

    public void setSearchId(Long searchId)
    {
        this._searchId = searchId;
    }

    public TeamsIdentifier getCollectionId()
    {
        return _collectionId;
    }

    public void setCollectionId(TeamsIdentifier collectionId)
    {
        this._collectionId = collectionId;
    }

    @Override
    public TeamsIdentifier getEntityId()
    {
        // Wraps the numeric id in a new TeamsNumberIdentifier on each call, and returns null while
        // the id is unset.
        return getId() != null ? new TeamsNumberIdentifier(getId()) : null;
    }

}
