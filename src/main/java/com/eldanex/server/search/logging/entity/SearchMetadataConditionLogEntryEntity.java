package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchMetadataCondition;

/**
 * Persistence entity for a metadata condition of a logged search.
 *
 */
public class SearchMetadataConditionLogEntryEntity extends SearchConditionLogEntryEntity
{


    /**
     * Constructor
     * 
     */
    public SearchMetadataConditionLogEntryEntity()
    {
        // A fresh empty condition is set so the delegating setters have an object to write into.
        SearchMetadataCondition  transferObject = new SearchMetadataCondition();
        super.setSearchCondition(transferObject);
    }

    /**
     * Constructor
     * 
     */
    public SearchMetadataConditionLogEntryEntity(final SearchMetadataCondition metadataCondition)
    {
        // The given condition object is wrapped itself, so changes to it show up in this entity.
        super.setSearchCondition(metadataCondition);
    }


    /**
     * Get the metadata field criteria
     * 
     */
    public TeamsIdentifier getMetadataFieldId()
    {
        // Casts the wrapped condition; a base condition of another type set through
        // setSearchCondition throws ClassCastException here.
        return ((SearchMetadataCondition)super.getSearchCondition()).getMetadataFieldId();
    }

    /**
     * Set the metadata field criteria
     * 
     */
    public void setMetadataFieldId(final TeamsIdentifier metadataFieldId)
    {
        ((SearchMetadataCondition)super.getSearchCondition()).setMetadataFieldId(metadataFieldId);
    }

    /**
     * Get the relational operator
     * 
     */
    public TeamsIdentifier getRelationalOperatorId()
    {
        return ((SearchMetadataCondition)super.getSearchCondition()).getRelationalOperatorId();
    }

    /**
     * Set the relational operator
     * 
     */
    public void setRelationalOperatorId(final TeamsIdentifier relationalOperatorId)
    {
        ((SearchMetadataCondition)super.getSearchCondition()).setRelationalOperatorId(relationalOperatorId);
    }

    /**
     * Get the right hand side value
     * 
     */
    public String getValue()
    {
        // The value is returned as stored, with no conversion.
        return ((SearchMetadataCondition)super.getSearchCondition()).getValue();
    }

    /**
     * Set the right hand side value
     * 
     */
    public void setValue(final String value)
    {
        ((SearchMetadataCondition)super.getSearchCondition()).setValue(value);
    }

}
