/*
 * Adapts a Search transfer object for persistence. Most accessors delegate to the wrapped Search
 * and convert identifiers to and from strings or longs, while a few flags and a facet
 * configuration id live only on this entity. setSearch swaps in a Search and wraps each of its
 * conditions in a type-specific condition entity, with convertCondition choosing the type. The
 * valid search contexts are kept twice, as a list on the Search and as an integer bit mask here;
 * setSearch derives the mask from the list, and setValidSearchContextMask rebuilds the list from a
 * mask.
 */
package com.eldanex.server.search.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * decorator class which wraps a datahandler-layer interface representing the searchs,
 * giving the persistence layer (hibernate) a convenient
 * object to work with.
 */
public class SearchEntity implements TeamsEntity
{
    private static final Log log = LogFactory.getLog( SearchEntity.class );

	/**
	 * Replaced wholesale by setSearch; the constructor's empty Search only gives the delegating
	 * setters a target.
	 */
	private Search _search = null; // wrapped search object
	/**
	 * Held only on this entity and never copied into the wrapped Search, as are the custom-config
	 * flag and facet configuration id below.
	 */
	private boolean _isSearchConfiguration = false;

	/**
	 * Filled only by setSearch, which appends without clearing, so each call adds to whatever the
	 * lists already hold.
	 */
	private List<SearchConditionEntity> _searchConditionList = new ArrayList<SearchConditionEntity>();
	private List<SearchFulltextConditionEntity> _searchFulltextConditionList = new ArrayList<SearchFulltextConditionEntity>();

	/**
	 * Bitwise OR of the type values of the Search's valid contexts; setSearch and
	 * setValidSearchContextMask each keep it in step with that list.
	 */
	private int _validSearchContextMask = 0;
	private boolean _isCustomConfig = false;
	
	private TeamsNumberIdentifier _facetConfigurationId = null;

	public SearchEntity()
	{
		_search = new Search();
	}

	/**
	 * Sets the datahandler-layer object for the Search and wraps
	 * its conditions in the matching entity objects.
	 */
	public void setSearch( Search search ) 
		throws BaseTeamsException
	{
		_search = search;
		// When the Search reports no conditions, both lists are left as they are, and full-text
		// conditions are wrapped only inside this check; each list keeps the source order.
		if ( search.hasConditions() )
		{
		    for( SearchCondition condition : search.getConditionList() )
		    {
		    	_searchConditionList.add( convertCondition( condition ) );
		    }
		    
		    for( SearchFulltextCondition ftCondition : search.getFulltextConditionList() )
		    {
		    	_searchFulltextConditionList.add( convertFulltextCondition( ftCondition ) );
		    }
		}
		
		// Runs whether or not there are conditions; the context list must not be null, since
		// iterating it would throw.
		_validSearchContextMask = convertValidSearchContextList( _search.getValidSearchContextList() );
	}
	
	/**
	 * converts a List to a bit mask.
	 * @param validSearchContextList
	 * @return bitmask representing the list of contexts
	 */
	private int convertValidSearchContextList( List<SearchConstants.CONTEXT_TYPE> validSearchContextList )
		throws BaseTeamsException
	{
		log.trace( ">>convertValidSearchContextList()" );

		// Writes the field directly as well as returning it. For example, contexts with type
		// values 1 and 4 give 0|1|4 = 5, a repeated context leaves the mask unchanged because OR
		// is idempotent, and an empty list gives 0.
		_validSearchContextMask = 0;
		for( SearchConstants.CONTEXT_TYPE context : validSearchContextList )
		{
			_validSearchContextMask |= context.getTypeValue();
		}
		
		return _validSearchContextMask;
	}

	private SearchFulltextConditionEntity convertFulltextCondition( SearchFulltextCondition fulltextTransferObject )
	{
		log.trace( ">>convertFulltextCondition()" );

		// Full-text conditions need no type dispatch: each gets its own
		// SearchFulltextConditionEntity.
		SearchFulltextConditionEntity fulltextEntity = new SearchFulltextConditionEntity();
		fulltextEntity.setSearchCondition( fulltextTransferObject );
		
		log.trace( "<<convertFulltextCondition()" );
		return fulltextEntity;
	}
	/**
	 * Factory method for converting a SearchCondition class into one of its subtypes
	 * and then wrapping it in the appropriate XXXEntity object.  E.g. a SearchMetadataCondition object
	 * would be wrapped into a SearchMetadataConditionEntity.
	 */
	private SearchConditionEntity convertCondition(SearchCondition conditionTransferObject)
	throws BaseTeamsException
	{
	    log.trace( ">>convertCondition()" );
		SearchConditionEntity conditionEntity = null;

		// The first matching instanceof wins, so if any of these condition types extends another,
		// this order decides its entity; tabular field is tested before tabular, and both before
		// metadata.
		if ( conditionTransferObject instanceof SearchScalarCondition )
		{
			SearchScalarConditionEntity newMetadataLeafNode =
				new SearchScalarConditionEntity();
			newMetadataLeafNode.setSearchCondition( conditionTransferObject );
			conditionEntity = newMetadataLeafNode;
		}
		else if ( conditionTransferObject instanceof SearchTabularFieldCondition )
		{
			SearchTabularFieldConditionEntity newMetadataLeafNode =
				new SearchTabularFieldConditionEntity();
			newMetadataLeafNode.setSearchCondition( conditionTransferObject );
			conditionEntity = newMetadataLeafNode;
		}
		else if ( conditionTransferObject instanceof SearchTabularCondition )
		{
			SearchTabularConditionEntity newMetadataLeafNode =
				new SearchTabularConditionEntity();
			newMetadataLeafNode.setSearchCondition( conditionTransferObject );
			conditionEntity = newMetadataLeafNode;
		}
		else if ( conditionTransferObject instanceof SearchMetadataCondition )
		{
			SearchMetadataConditionEntity newMetadataLeafNode =
				new SearchMetadataConditionEntity();
			newMetadataLeafNode.setSearchCondition( conditionTransferObject );
			conditionEntity = newMetadataLeafNode;
		}
		else if ( conditionTransferObject instanceof SearchVocabularyCondition )
		{
			SearchVocabularyConditionEntity newVocabularyLeafNode =
				new SearchVocabularyConditionEntity();
			newVocabularyLeafNode.setSearchCondition( conditionTransferObject );
			conditionEntity = newVocabularyLeafNode;
		}
		else if ( conditionTransferObject instanceof SearchExternalIndexCondition )
		{
			SearchExternalIndexConditionEntity newExternalLeafNode =
				new SearchExternalIndexConditionEntity();
			newExternalLeafNode.setSearchCondition( conditionTransferObject );
			
			// Reads the creation type from _search, which setSearch assigns before converting, so
			// the external condition entity gets the incoming search's creation type; it stays
			// null when the search has none.
			TeamsIdentifier creationType = _search.getCreationType();
			if ( creationType != null )
			{
				newExternalLeafNode.setCreationType( creationType.toString() );
			}
			
			conditionEntity = newExternalLeafNode;
		}
		else
		{
			// Any other subtype ends here; a null condition also falls through, and getClass()
			// then throws a NullPointerException instead.
			throw new BaseTeamsException( "message.error.search.condition.type.invalid", 
											"unexpected _search condition type = " + conditionTransferObject.getClass().getName() );
		}
		
        log.trace( "<<convertCondition()" );
		return conditionEntity;
	}

	/**
	 * @return the decorated object 
	 */
	public Search getSearch() 
	{
		return _search; 
	}

	/**
	 * Returns the live list as a raw type, so changes made by callers show up in this entity.
	 */
	public List getConditionList()
	{
		return _searchConditionList;
	}

	public List getFulltextConditionList()
	{
		return _searchFulltextConditionList;
	}

	/**
	 * Unwraps the Search's number identifier into a Long, or gives null when the search has no id.
	 */
	public Long getId()
	{
		Long returnLong = null;
		if ( _search.getId() != null )
		{
			returnLong = _search.getId().getTeamsNumberId();
		}
		return returnLong;
	}

	public void setId( Long id)
	{
		_search.setId( new TeamsNumberIdentifier( id ) );
	}

	public String getName()
	{
		return _search.getName();
	}
	public void setName( String name )
	{
		_search.setName( name );
	}

	public String getDescription()
	{
		return _search.getDescription();
	}
	public void setDescription( String description )
	{
		_search.setDescription( description );
	}

	public boolean getIsPublic()
	{
		return _search.isPublic();
	}
	public void setIsPublic( boolean isPublic)
	{
		_search.setIsPublic( isPublic );
	}

	public boolean getIsFavorite()
	{
		return _search.isFavorite();
	}
	public void setIsFavorite( boolean isFavorite)
	{
		_search.setFavorite( isFavorite );
	}

	public boolean getIsSearchConfiguration()
	{
		return _isSearchConfiguration;
	}
	public void setIsSearchConfiguration( boolean isSearchConfiguration)
	{
		_isSearchConfiguration = isSearchConfiguration;
	}

	public boolean isKeywordSearchAllowed()
	{
		return _search.isKeywordSearchAllowed();
	}
	public void setKeywordSearchAllowed( boolean isKeywordSearchAllowed)
	{
		_search.setKeywordSearchAllowed( isKeywordSearchAllowed );
	}

	/**
	 * Identifiers are exposed as strings for persistence; a missing user id reads as null rather
	 * than throwing.
	 */
	public String getCreateUserId()
	{
		if ( _search.getCreateUserId() != null )
		{
			return _search.getCreateUserId().asString();
		}
		else
		{
			return null;
		}
    }
	public String getUpdateUserId()
	{
		if ( _search.getUpdateUserId() != null )
		{
			return _search.getUpdateUserId().asString();
		}
		else
		{
			return null;
		}
    }

	public Date getCreateDate()
	{
		return _search.getCreateDate();
    }
	public void setCreateDate( Date createDate )
	{
		_search.setCreateDate( createDate );
	}

	public Date getUpdateDate()
	{
		return _search.getUpdateDate();
    }
	public void setUpdateDate( Date updateDate )
	{
		_search.setUpdateDate( updateDate );
	}

	public Long getLockingSessionId() 
	{
		return _search.getLockingSessionId();
	}
	public void setLockingSessionId( Long lockingSessionId ) 
	{
		_search.setLockingSessionId( lockingSessionId );
	}

	public void setUpdateUserId(String updateUserId)
	{
		_search.setUpdateUserId( new UserIdentifier(updateUserId) );
	}

	public void setCreateUserId(String userId)
	{
		_search.setCreateUserId( new UserIdentifier(userId) );
    }

	public String getLegacyModelId()
	{
		if ( _search.getLegacyModelId() != null )
		{
			return _search.getLegacyModelId().asString();
		}
		else
		{
			return null;
		}
	}

	public void setLegacyModelId(String legacyModelId)
	{
		_search.setLegacyModelId( new TeamsIdentifier(legacyModelId) );
	}

	/**
	 * @return whether the wrapped search is an external search
	 */
	public boolean isExternalSearch()
	{
		return getSearch().isExternalSearch();
	}

	/**
	 * gets the XXXEntity for the external index condition for this object.
	 * May throw an exception if this search does not contain an external _search condition
	 * type.
	 * @return theExternalIndexConditionEntity
	 */
	public SearchExternalIndexConditionEntity getExternalIndexConditionEntity()
	{
		// Assumes the external index condition is the first wrapped condition: an empty list
		// throws IndexOutOfBoundsException, and any other entity type at index 0 throws
		// ClassCastException.
		return (SearchExternalIndexConditionEntity)getConditionList().get( 0 );
	}

	
	/**
	 * Unlike getId, returns the Search's identifier object itself, which may be null.
	 */
	public TeamsIdentifier getEntityId()
	{
		return _search.getId();
	}
	public String getCreationType() 
	{
		if ( _search.getCreationType() != null )
		{
			return _search.getCreationType().asString();
		}
		else
		{
			return null;
		}
	}
	public void setCreationType( String creationType ) 
	{
		_search.setCreationType( new TeamsIdentifier(creationType) );
	}

	public String getPluginId() 
	{
		if ( _search.getPluginId() != null )
		{
			return _search.getPluginId().asString();
		}
		else
		{
			return null;
		}
	}
	public void setPluginId( String pluginId ) 
	{
		_search.setPluginId( new TeamsIdentifier(pluginId) );
	}
	
	public String getDefaultOperator() 
	{
		return _search.getDefaultOperator();
	}

	public void setDefaultOperator( String defaultOperator )
	{
		_search.setDefaultOperator( defaultOperator );
	}

	public int getValidSearchContextMask() 
	{
		return _validSearchContextMask;
	}

	/**
	 * Decodes the mask into a fresh list in enum declaration order, adding each context type whose
	 * value shares a bit with the mask; if the types had values 1, 2 and 4, mask 5 would yield the
	 * first and third. Mask bits that match no type are dropped from the list but kept in the
	 * field, and zero gives an empty list.
	 */
	public void setValidSearchContextMask( int validSearchContextMask ) 
	{
		_validSearchContextMask = validSearchContextMask;
		List<SearchConstants.CONTEXT_TYPE> newContextList = new ArrayList<SearchConstants.CONTEXT_TYPE>();
		
		if ( _validSearchContextMask != 0 )
		{
			for ( SearchConstants.CONTEXT_TYPE candidateEnum : SearchConstants.CONTEXT_TYPE.values() )
			{
				if ( ( _validSearchContextMask & candidateEnum.getTypeValue() ) != 0  )
				{
					newContextList.add( candidateEnum );
				}
			}
		}
		_search.setValidSearchContextList( newContextList );
		
	}

	public boolean getIsCustomConfig()
	{
		return _isCustomConfig;
	}
	
	public void setIsCustomConfig(boolean isCustomConfig) 
	{
		this._isCustomConfig = isCustomConfig;
	}

	/**
	 * Kept as an identifier object here rather than converted to a string or Long like the
	 * delegated ids.
	 */
	public TeamsNumberIdentifier getFacetConfigurationId() 
	{
		return _facetConfigurationId;
	}

	public void setFacetConfigurationId(
					TeamsNumberIdentifier _facetConfigurationId) 
	{
		this._facetConfigurationId = _facetConfigurationId;
	}
	
}
