package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchScalarCondition;

/**
 * Persistence entity for a scalar condition of a logged search.
 *
 */
public class SearchScalarConditionLogEntryEntity extends SearchConditionLogEntryEntity
{


    /**
     * Constructor
     * 
     */
    public SearchScalarConditionLogEntryEntity()
    {
        // A fresh empty condition is set so the delegating setters have an object to write into.
        SearchScalarCondition  transferObject = new SearchScalarCondition();
        super.setSearchCondition(transferObject);
    }

    /**
     * Constructor
     * 
     */
    public SearchScalarConditionLogEntryEntity(final SearchScalarCondition scalarCondition)
    {
        // The given condition object is wrapped itself, so changes to it show up in this entity.
        super.setSearchCondition(scalarCondition);
    }


    /**
     * Get the metadata field criteria
     * 
     */
    public TeamsIdentifier getMetadataFieldId()
    {
        // Casts the wrapped condition; a condition of another type set through setSearchCondition
        // throws ClassCastException here.
        return ((SearchScalarCondition)super.getSearchCondition()).getMetadataFieldId();
    }

    /**
     * Set the metadata field criteria
     * 
     */
    public void setMetadataFieldId(final TeamsIdentifier metadataFieldId)
    {
        ((SearchScalarCondition)super.getSearchCondition()).setMetadataFieldId(metadataFieldId);
    }

    /**
     * Get the relational operator
     * 
     */
    public TeamsIdentifier getRelationalOperatorId()
    {
        return ((SearchScalarCondition)super.getSearchCondition()).getRelationalOperatorId();
    }

    /**
     * Set the relational operator
     * 
     */
    public void setRelationalOperatorId(final TeamsIdentifier relationalOperatorId)
    {
        ((SearchScalarCondition)super.getSearchCondition()).setRelationalOperatorId(relationalOperatorId);
    }

    /**
     * Get the right hand side value
     * 
     */
    public String getValue()
    {
        // The value is returned as stored, with no conversion.
        return ((SearchScalarCondition)super.getSearchCondition()).getValue();
    }

    /**
     * Set the right hand side value
     * 
     */
    public void setValue(final String value)
    {
        ((SearchScalarCondition)super.getSearchCondition()).setValue(value);
    }

}
