/*
 * Wraps a SearchSortField so it can be persisted as a sort record of a logged search. The id,
 * metadata field id and sort order are read from and written into the wrapped field. Only logId
 * and sortSequence are stored on this entity. Metadata field ids cross this boundary as Strings
 * and are converted to and from TeamsIdentifier. getEntityId depends on getId, so it yields null
 * until the wrapped field carries an id.
 */
package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchSortField;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Entity for saving sort recrods for a logged search.
 * 
 *
 */
public class SearchSortFieldLogEntryEntity implements TeamsEntity
{
    private SearchSortField _searchSortField = null;
    private Long _logId = null;
    private Long _sortSequence = null;
	
	public SearchSortFieldLogEntryEntity(final SearchSortField searchSortField)
    {
        _searchSortField = searchSortField;
    }

    public SearchSortFieldLogEntryEntity()
    {
        _searchSortField = new SearchSortField();
    }

    public void setSearchSortField(final SearchSortField searchSortField)
    {
        _searchSortField = searchSortField;
    }
    
    public SearchSortField getSearchSortField()
    {
        return _searchSortField;
    }
    
    public Long getId()
    {
        // Checks both the wrapped field and its id, so null comes back after
        // setSearchSortField(null) as well as before any id is set.
        if(_searchSortField != null && _searchSortField.getId() != null)
        {
            return _searchSortField.getId().getTeamsNumberId();
        }
        else
        {
            return null;
        }
    }

    public void setId(final Long id)
    {
        // Writes into the wrapped field without a null check, so a field must be present before
        // the id is set.
        _searchSortField.setId(new TeamsNumberIdentifier(id));
    }
    
    public Long getLogId()
    {
        return _logId;
    }

    public void setLogId(final Long logId)
    {
        _logId = logId;
    }

    public String getMetadataFieldId()
    {
        // Calls asString on the wrapped field's metadata field id directly, so that id must be set
        // before this is read.
        return _searchSortField.getMetadataFieldId().asString();
    }

    public void setMetadataFieldId(final String metadataFieldId)
    {
        _searchSortField.setMetadataFieldId(new TeamsIdentifier(metadataFieldId));
    }

    public String getSortOrder()
    {
        return _searchSortField.getSortOrder();
    }

    public void setSortOrder(final String sortOrder)
    {
        _searchSortField.setSortOrder(sortOrder);
    }

    public Long getSortSequence()
    {
        return _sortSequence;
    }

    public void setSortSequence(final Long sortSequence)
    {
        _sortSequence = sortSequence;
    }

    /**
     * Component of TeamsEntity
     */
    public TeamsIdentifier getEntityId()
    {
        if(getId() != null)
        {
            return new TeamsNumberIdentifier(getId());
        }
        else
        {
            return null;
        }
    }
}
