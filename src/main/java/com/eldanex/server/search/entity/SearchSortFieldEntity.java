package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchSortField;
import com.eldanex.server.common.entity.TeamsEntity;

/** Extends TeamsEntity interface.
 * An entity wrapper class for storage of SearchSortField transfer objects to Hibernate.
 * All calls are delegated to the object SearchSortField, which is
 * stored in _searchSortField.
 */
public class SearchSortFieldEntity implements TeamsEntity {

    private SearchSortField _searchSortField = null;
    /**
     * searchId and sortSequence are held only on this entity and are not part of the transfer
     * object.
     */
    private Long searchId = null;
    private Long sortSequence = null;

    /**
     * @param searchSortField  the search sort object to store
     */
    public SearchSortFieldEntity(SearchSortField searchSortField) {
        // The given sort field is kept without copying; a null makes the delegating accessors
        // throw, except getId.
        _searchSortField = searchSortField;
    }

    /**
     * Creates a new _searchSortField object
     * when no object is passed
     */
    public SearchSortFieldEntity() {
        _searchSortField = new SearchSortField();
    }
    /**
     * Set the searchSortField
     * @param searchSortField SearchSortField
     */
    public void setSearchSortField(SearchSortField searchSortField) {
        _searchSortField = searchSortField;
    }
    /**
     * return the searchSortField
     * @return searchSortField
     */
    public SearchSortField getSearchSortField() {
        return _searchSortField;
    }

    /**
     * @return the _ID of the sort field
     */
    public Long getId() {
        // getId alone checks for a null sort field and a null id, returning null in both cases.
        if (_searchSortField !=null && _searchSortField.getId() != null) {
            return _searchSortField.getId().getTeamsNumberId();
        } else {
            return null;
        }
    }
    /**
     * @param id Long
     */
    public void setId(Long id) {
        // A null id is still wrapped in a TeamsNumberIdentifier here.
        _searchSortField.setId(new TeamsNumberIdentifier(id));
    }

    /**
     * @return the search foreign key id of the sort field
     */
    public Long getSearchId() {
        return searchId;
    }
    /**
     * @param searchId Long
     */
    public void setSearchId(Long searchId) {
        this.searchId = searchId;
    }

    /**
     * @return the metadataFieldID of the sort field
     */
    public String getMetadataFieldId() {
        // Throws NullPointerException when no metadata field id has been set.
        return (_searchSortField.getMetadataFieldId().asString());
    }
    /**
     * @param fieldId String
     */
    public void setMetadataFieldId(String fieldId) {
        // The field id is stored as a plain string identifier.
        _searchSortField.setMetadataFieldId(new TeamsIdentifier(fieldId));
    }

    /**
     * The String of the sort order
     * @return sortOrder
     */
    public String getSortOrder() {
        return _searchSortField.getSortOrder();
    }
    /**
     * @param sortOrder String
     */
    public void setSortOrder(String sortOrder) {
        _searchSortField.setSortOrder(sortOrder);
    }

    /**
     * The sequence number of the sort
     * @return sortSequence  
     */
    public Long getSortSequence() {
        return sortSequence;
    }
    /**
     * @param sortSequence Long
     */
    public void setSortSequence(Long sortSequence) {
        this.sortSequence = sortSequence;
    }

    /**
     * @return the id wrapped as a TeamsNumberIdentifier, or null if no id is set
     */
    @Override
    public TeamsIdentifier getEntityId() {
        // No identifier is created when the id is null.
        if (this.getId() != null) {
            return new TeamsNumberIdentifier(this.getId());
        } else {
            return null;
        }
}

}
