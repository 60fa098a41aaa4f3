package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchFieldReference;
import com.eldanex.server.common.entity.TeamsEntity;

/** Extends TeamsEntity interface.
 * An entity wrapper class for storage of SearchFieldReference transfer objects to Hibernate.
 */
public class SearchFieldReferenceEntity implements TeamsEntity {

    /** unique identifier assigned to this object by persistence layer */
    private Long _id = null;
    /** foreign key to search table */
    private Long _searchId = null;
    /** search field reference transfer objects */
    private SearchFieldReference _fieldReference = null;

    /**
     * The no-argument constructor always supplies an empty transfer object, so the delegating
     * accessors below can be called straight after construction without a null check.
     */
    public SearchFieldReferenceEntity() {
        _fieldReference = new SearchFieldReference();
    }

    /**
     * The given transfer object is kept as is, not copied; a null here makes every delegating
     * accessor throw NullPointerException.
     */
    public SearchFieldReferenceEntity(SearchFieldReference fieldReference) {
        _fieldReference = fieldReference;
    }

    /**
     * @return field reference
     */
    public SearchFieldReference getFieldReference() {
        return _fieldReference;
    }
    /**
     * @param fieldReference  SearchFieldReference
     */
    public void setFieldReference(SearchFieldReference fieldReference) {
        this._fieldReference = fieldReference;
    }

    /**
     * @return id
     */
    public Long getId() {
        return _id;
    }
    /**
     * @param id id
     */
    public void setId(Long id) {
        this._id = id;
    }

    /**
     * @return searchId
     */
    public Long getSearchId() {
        return _searchId;
    }
    /**
     * @param searchId searchId
     */
    public void setSearchId(Long searchId) {
        this._searchId = searchId;
    }

    /**
     * @param fieldId TeamsIdentifier
     */
    public void setFieldId(TeamsIdentifier fieldId) {
        // Field id and default-selected state live only in the wrapped transfer object, so
        // replacing it through setFieldReference discards any values set before.
        _fieldReference.setFieldId(fieldId);
    }
    /**
     * @return TeamsIdentifier
     */
    public TeamsIdentifier getFieldId() {
        return _fieldReference.getFieldId();
    }

    /**
     * @return isDefaultSelected
     */
    public boolean getIsDefaultSelected() {
        return _fieldReference.isDefaultSelected();
    }
    /**
     * @param isDefaultSelected boolean
     */
    public void setIsDefaultSelected(boolean isDefaultSelected) {
        _fieldReference.setIsDefaultSelected(isDefaultSelected);
    }

    /** @return the id wrapped as a TeamsNumberIdentifier, or null if no id is set */
	@Override
	public TeamsIdentifier getEntityId() {
        // Without an id there is no identifier, so this returns null rather than wrapping a null
        // number.
        if (this.getId() != null) {
            return new TeamsNumberIdentifier(this.getId());
        } else {
            return null;
        }
	}

}
