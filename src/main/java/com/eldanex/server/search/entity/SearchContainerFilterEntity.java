package com.eldanex.server.search.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchContainerFilter;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Hibernate decorator class which represents a search container filter (folder restriction). 
 */
public class SearchContainerFilterEntity implements TeamsEntity
{
 	/**
 	 * Both constructors set the wrapped filter, but the one-argument constructor accepts null, and
 	 * then setId, setAssetId and the restriction type methods throw.
 	 */
 	private SearchContainerFilter _searchContainerFilter = null;
 	private Long searchId = null;

	public SearchContainerFilterEntity( 
			SearchContainerFilter searchContainerFilterTransferObject ) 
	{
		super();
		_searchContainerFilter = searchContainerFilterTransferObject;
	}

	public SearchContainerFilterEntity()
	{
		_searchContainerFilter = new SearchContainerFilter();
	}

	public void setSearchContainerFilter(
		SearchContainerFilter searchContainerFilter) 
	{
		this._searchContainerFilter = searchContainerFilter;
	}

	public SearchContainerFilter getSearchContainerFilter() 
	{
		return _searchContainerFilter;
	}

	/**
	 * Null-safe on both the filter and its id, so an unsaved filter reports a null id.
	 */
	public Long getId()
	{
		Long returnLong = null;
		if ( (_searchContainerFilter != null ) && (_searchContainerFilter.getId() != null ) )
		{
			returnLong = _searchContainerFilter.getId().getTeamsNumberId();
		}
		return returnLong;
	}

	public void setId( Long id)
	{
		_searchContainerFilter.setId( new TeamsNumberIdentifier( id ) );
	}

	public Long getSearchId() 
	{
		return searchId;
	}

	public void setSearchId(Long searchId) 
	{
		this.searchId = searchId;
	}

	// the asset id identifies the container (folder or root) the search is restricted to
	public String getAssetId()
	{
		String assetId = null;

		if ( (_searchContainerFilter != null ) && (_searchContainerFilter.getAssetId() != null ) )
		{
			assetId = _searchContainerFilter.getAssetId().asString();
		}
		return assetId;
	}

	public void setAssetId( String assetIdString )
	{
		// The stored string's prefix decides the identifier type: "ELDANEX..." becomes a
		// RootIdentifier and anything else an AssetIdentifier. A null string throws here.
		if ( assetIdString.startsWith("ELDANEX") )
		{
			// it is a RootIdentifier
			_searchContainerFilter.setAssetId( new RootIdentifier(new TeamsIdentifier(assetIdString )) );
		}
		else
		{
			// it is a normal AssetIdentifier
			_searchContainerFilter.setAssetId( new AssetIdentifier(assetIdString ) );
		}
	}

	public String getRestrictionType()
	{
		return _searchContainerFilter.getRestrictionType();
	}
	public void setRestrictionType(String restrictionType)
	{
		_searchContainerFilter.setRestrictionType( restrictionType );
	}

	public TeamsIdentifier getEntityId()
	{
		if ( getId() != null )
		{
			return new TeamsNumberIdentifier(getId());
		}
		else
		{
			return null;
		}
	}
}
