/*
 * Serializable holder for the selection passed to retrieveAssets on the server.
 * AssetServices.retrieveAsset wraps one id in it through the varargs constructor and sends it with
 * a load request. Only criteriaMode says which of the other fields apply, and the class never
 * checks that they agree with it.
 */
package com.eldanex.asset.services;

import com.eldanex.search.Search;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * Which assets to retrieve (by criteria mode): 0 the given asset ids, 1 positions in a result set,
 * 2 a range of positions in a result set, 3 the hits of a search.
 */
public class RetrieveAssetsCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier[] assetIds;
	/**
	 * An int field, so it starts at 0 in both constructors. Criteria built with the varargs
	 * constructor therefore select by assetIds unless this is set.
	 */
	private int criteriaMode;
	/**
	 * Shared by the two result-set modes. Mode 1 reads resultSetPositions and mode 2 reads the
	 * start and end positions.
	 */
	private TeamsNumberIdentifier resultSetId;
	private int[] resultSetPositions;
	private int resultSetStartPosition;
	private int resultSetEndPosition;
	private Search search;
	/**
	 * Boxed so that it can be null, which stays distinct from a limit of zero.
	 */
	private Integer searchMaxHits;

	public RetrieveAssetsCriteria()
	{
	}

	/** Criteria choosing the given assets. */
	public RetrieveAssetsCriteria(AssetIdentifier... assetIds)
	{
		// Keeps the caller's array itself, not a copy, so a later change to that array changes
		// these criteria too.
		this.assetIds = assetIds;
	}

	public AssetIdentifier[] getAssetIds()
	{
		return assetIds;
	}

	public void setAssetIds(AssetIdentifier[] assetIds)
	{
		this.assetIds = assetIds;
	}

	public int getCriteriaMode()
	{
		return criteriaMode;
	}

	public void setCriteriaMode(int criteriaMode)
	{
		this.criteriaMode = criteriaMode;
	}

	public TeamsNumberIdentifier getResultSetId()
	{
		return resultSetId;
	}

	public void setResultSetId(TeamsNumberIdentifier resultSetId)
	{
		this.resultSetId = resultSetId;
	}

	public int[] getResultSetPositions()
	{
		return resultSetPositions;
	}

	public void setResultSetPositions(int[] resultSetPositions)
	{
		this.resultSetPositions = resultSetPositions;
	}

	public int getResultSetStartPosition()
	{
		return resultSetStartPosition;
	}

	public void setResultSetStartPosition(int resultSetStartPosition)
	{
		this.resultSetStartPosition = resultSetStartPosition;
	}

	public int getResultSetEndPosition()
	{
		return resultSetEndPosition;
	}

	public void setResultSetEndPosition(int resultSetEndPosition)
	{
		this.resultSetEndPosition = resultSetEndPosition;
	}

	public Search getSearch()
	{
		return search;
	}

	public void setSearch(Search search)
	{
		this.search = search;
	}

	public Integer getSearchMaxHits()
	{
		return searchMaxHits;
	}

	public void setSearchMaxHits(Integer searchMaxHits)
	{
		this.searchMaxHits = searchMaxHits;
	}

}
