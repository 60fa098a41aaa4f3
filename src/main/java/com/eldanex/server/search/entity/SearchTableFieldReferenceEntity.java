package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchTableFieldReference;

/**
 * Extends SearchFieldReferenceEntity.
 * An entity wrapper class for storage of SearchTableFieldReference transfer objects to Hibernate.
 */
public class SearchTableFieldReferenceEntity extends SearchFieldReferenceEntity {

    /**
     * The parent constructor first installs a plain SearchFieldReference, and this one replaces it
     * with a table reference so the casts below succeed.
     */
    public SearchTableFieldReferenceEntity() {
        SearchTableFieldReference tableFieldReference = new SearchTableFieldReference();
        super.setFieldReference(tableFieldReference);
    }

    /**
     * The given reference replaces the one the parent constructor created, and is not copied.
     */
    public SearchTableFieldReferenceEntity(SearchTableFieldReference tableFieldReference) {
        super.setFieldReference(tableFieldReference);
    }

    /**
     * @param tableId TeamsIdentifier of search table
     */
    public void setTableId(TeamsIdentifier tableId) {
        ((SearchTableFieldReference)super.getFieldReference()).setTableId(tableId);
    }
    /**
     * @return TeamsIdentifier of search table
     */
    public TeamsIdentifier getTableId() {
        return ((SearchTableFieldReference)super.getFieldReference()).getTableId();
    }
}
