package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchTabularFieldCondition;

/**
 * Persistence entity for a tabular condition of a logged search.
 *
 */
public class SearchTabularFieldConditionLogEntryEntity extends SearchConditionLogEntryEntity
{
    /**
     * Stored only on this entity, not on the wrapped condition; the storage manager never sets it,
     * so logged tabular leaves keep null here.
     */
    private TeamsIdentifier _metadataTableId = null;

    /**
     * constructor
     */
    public SearchTabularFieldConditionLogEntryEntity()
    {
        // A fresh empty condition is set so the delegating setters have an object to write into.
        SearchTabularFieldCondition  transferObject = new SearchTabularFieldCondition();
        super.setSearchCondition(transferObject);
    }

    /**
     * constructor
     */
    public SearchTabularFieldConditionLogEntryEntity(final SearchTabularFieldCondition tabularFieldCondition)
    {
        // The given condition object is wrapped itself, so changes to it show up in this entity.
        super.setSearchCondition(tabularFieldCondition);
    }
    

    /**
     * Get the metadata field criteria
     * 
     */
    public TeamsIdentifier getMetadataFieldId()
    {
        // Casts the wrapped condition; a condition of another type set through setSearchCondition
        // throws ClassCastException here.
        return ((SearchTabularFieldCondition)super.getSearchCondition()).getMetadataFieldId();
    }

    /**
     * Set the metadata field criteria
     * 
     */
    public void setMetadataFieldId(final TeamsIdentifier metadataFieldId)
    {
        ((SearchTabularFieldCondition)super.getSearchCondition()).setMetadataFieldId(metadataFieldId);
    }

    /**
     * Get the relational operator
     * 
     */
    public TeamsIdentifier getRelationalOperatorId()
    {
        return ((SearchTabularFieldCondition)super.getSearchCondition()).getRelationalOperatorId();
    }

    /**
     * Set the relational operator
     * 
     */
    public void setRelationalOperatorId(final TeamsIdentifier relationalOperatorId)
    {
        ((SearchTabularFieldCondition)super.getSearchCondition()).setRelationalOperatorId(relationalOperatorId);
    }

    /**
     * Get the right hand side value
     * 
     */
    public String getValue()
    {
        // The value is returned as stored, with no conversion.
        return ((SearchTabularFieldCondition)super.getSearchCondition()).getValue();
    }

    /**
     * Set the right hand side value
     * 
     */
    public void setValue(final String value)
    {
        ((SearchTabularFieldCondition)super.getSearchCondition()).setValue(value);
    }

    /**
     * Get the id of the table containing this field
     * 
     */
    public TeamsIdentifier getMetadataTableId()
    {
        return _metadataTableId;
    }

    /**
     * Set the id of the table containing this field
     * 
     */
    public void setMetadataTableId(final TeamsIdentifier metadataTableId)
    {
        _metadataTableId = metadataTableId;
    }

}
