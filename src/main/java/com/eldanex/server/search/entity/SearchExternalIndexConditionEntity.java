package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * A Hibernate decorator class which represents an external index condition
 * (search criteria held as XML data, to be passed to an external _search plugin). 
 * 
 * Provides convenience methods for accessing the XML data and the plugin id
 * of the wrapped condition.
 *  
 */
public class SearchExternalIndexConditionEntity extends
			SearchConditionEntity implements TeamsEntity
{
	/**
	 * Set from the owning search during conversion; held here only so it can be persisted with the
	 * condition.
	 */
	private String _creationType = null;
	
	/**
	 * Both constructors set the condition, so the casts in the accessors below never find a null
	 * condition unless null was passed in.
	 */
	public SearchExternalIndexConditionEntity( 
			SearchExternalIndexCondition transferObject ) 
	{
	    super();
		super.setSearchCondition( transferObject );
	}

	public SearchExternalIndexConditionEntity()
	{
		SearchExternalIndexCondition transferObject = new SearchExternalIndexCondition();
		super.setSearchCondition( transferObject );
	}

	public SearchExternalIndexCondition getExternalIndexCondition() 
	{
		return (SearchExternalIndexCondition)super.getSearchCondition();
	}
	
	public void setSearchExternalIndexCondition( 
		SearchExternalIndexCondition metadataTransferObject ) 
	{
	    super.setSearchCondition( metadataTransferObject );
	}

	public String getXmlData()
	{
		return ((SearchExternalIndexCondition)super.getSearchCondition()).getXmlData();
	}

	public void setXmlData( String value )
	{
	    ((SearchExternalIndexCondition)super.getSearchCondition()).setXmlData( value );
	}

	public String getExternalIndexId()
	{
		// Throws if the plugin id is unset; getExternalSearchPluginId returns null instead.
		return ((SearchExternalIndexCondition)super.getSearchCondition()).getAssetIndexPluginId().asString();
	}

	public void setExternalIndexId( String value )
	{
		((SearchExternalIndexCondition)super.getSearchCondition()).setAssetIndexPluginId( new TeamsIdentifier( value ) );
	}

	public String getLeftParen()
	{
		return null;
	}
	/**
	 * Leaves the parentheses empty, so this condition type always reports null for both and
	 * ignores any value written.
	 */
	public void setLeftParen(String value)
	{
	}

	public String getRightParen()
	{
		return null;
	}
	public void setRightParen( String value)
	{
	}

	public String getCreationType() 
	{
		return _creationType;
	}

	public void setCreationType( String creationType ) 
	{
		_creationType = creationType;
	}

    /**
     * Returns an string of the <code>TeamsIdentifier</code> of the external _search
     * plugin that will handle custom clauses.
     * 
     * @return an string of the <code>TeamsIdentifier</code> of the external _search
     * plugin that will handle custom clauses, null if not set.
     */
    public String getExternalSearchPluginId()
    {
        String returnString = null;
        TeamsIdentifier id = ((SearchExternalIndexCondition)super.getSearchCondition()).getAssetIndexPluginId();
        if (id != null)
        {
            // Uses toString(), while getExternalIndexId uses asString(), so the two getters may
            // format the same id differently.
            returnString = id.toString();
        }
        return returnString;
    }

    /**
     * Sets the external _search plugin to use when searching this custom criteria.
     * 
     * @param externalSearchPluginId is the external _search plugin id as a <code>String</code>.
     */
    public void setExternalSearchPluginId(String externalSearchPluginId)
    {
        ((SearchExternalIndexCondition)super.getSearchCondition()).setAssetIndexPluginId( new TeamsIdentifier( externalSearchPluginId ) );
    }

}
