package com.eldanex.server.search.logging.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 *  Persistence entity for logging a external index search condition.
 *
 */
public class SearchExternalIndexConditionLogEntryEntity extends SearchConditionLogEntryEntity implements TeamsEntity
{
    /**
     * Kept on this entity, not on the wrapped condition, so replacing the condition leaves it
     * unchanged.
     */
    private String _creationType = null;

    /**
     * The given condition object is wrapped itself, so its later changes show up in this entity.
     */
    public SearchExternalIndexConditionLogEntryEntity(final SearchExternalIndexCondition searchExternalIndexCondition)
    {
        super.setSearchCondition(searchExternalIndexCondition);
    }

    /**
     * A fresh empty condition is set so the delegating setters have an object to write into.
     */
    public SearchExternalIndexConditionLogEntryEntity()
    {
        SearchExternalIndexCondition transferObject = new SearchExternalIndexCondition();
        super.setSearchCondition(transferObject);
    }

    public SearchExternalIndexCondition getExternalIndexCondition()
    {
        return (SearchExternalIndexCondition)super.getSearchCondition();
    }

    /**
     * Set an external index search condition
     *
     * @param searchExternalIndexCondition
     */
    public void setSearchExternalIndexCondition(final SearchExternalIndexCondition searchExternalIndexCondition)
    {
        super.setSearchCondition(searchExternalIndexCondition);
    }

    /**
     * Gets the xmlData for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @return The xmlData value.
     */
    public String getXmlData()
    {
        return ((SearchExternalIndexCondition)super.getSearchCondition()).getXmlData();
    }

    /**
     * Sets the xmlData for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @param xmlData The new xmlData value.
     */
    public void setXmlData(final String xmlData)
    {
        ((SearchExternalIndexCondition)super.getSearchCondition()).setXmlData(xmlData);
    }

    /**
     * Gets the externalIndexId for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @return The externalIndexId value.
     */
    public String getExternalIndexId()
    {
        // Unlike getExternalSearchPluginId, this throws NullPointerException when no plugin id is
        // set.
        return ((SearchExternalIndexCondition)super.getSearchCondition()).getAssetIndexPluginId().asString();
    }

    /**
     * Sets the externalIndexId for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @param externalIndexId The new externalIndexId value.
     */
    public void setExternalIndexId(final String externalIndexId)
    {
        ((SearchExternalIndexCondition)super.getSearchCondition()).setAssetIndexPluginId(
        		new TeamsIdentifier(externalIndexId));
    }

    /**
     * Sets the _creationType field for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @param creationType The new _creationType value.
     */
    public void setCreationType(final String creationType)
    {
        _creationType = creationType;
    }

    /**
     * Gets the _creationType field for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @return The _creationType value.
     */
    public String getCreationType()
    {
        return _creationType;
    }

    /**
     * Gets the external search plugin id field for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @return The external search plugin id.
     */
    public String getExternalSearchPluginId()
    {
    	// Both getters read the same underlying plugin id; this one returns null when none is set
    	// and uses toString rather than asString.
    	TeamsIdentifier id = ((SearchExternalIndexCondition)super.getSearchCondition()).getAssetIndexPluginId();
    	if(id != null)
    	{
    		return id.toString();
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * Sets the external search plugin id for this SearchExternalIndexConditionLogEntryEntity object.
     *
     * @param externalSearchPluginId The new external search plugin id value.
     */
    public void setExternalSearchPluginId(final String externalSearchPluginId)
    {
    	((SearchExternalIndexCondition)super.getSearchCondition()).setAssetIndexPluginId(
    			new TeamsIdentifier(externalSearchPluginId));
    }
}
