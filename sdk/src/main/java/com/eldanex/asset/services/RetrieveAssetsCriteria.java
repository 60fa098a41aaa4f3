package com.eldanex.asset.services;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * The retrieve assets criteria of com.eldanex.asset.services (the members its callers use).
 */
public class RetrieveAssetsCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier[] assetIds;
	private int criteriaMode;
	private TeamsNumberIdentifier resultSetId;
	private String resultSetPositions;
	private String resultSetStartPosition;
	private String resultSetEndPosition;
	private String search;
	private String searchMaxHits;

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

	public String getResultSetPositions()
	{
		return resultSetPositions;
	}

	public void setResultSetPositions(String resultSetPositions)
	{
		this.resultSetPositions = resultSetPositions;
	}

	public String getResultSetStartPosition()
	{
		return resultSetStartPosition;
	}

	public void setResultSetStartPosition(String resultSetStartPosition)
	{
		this.resultSetStartPosition = resultSetStartPosition;
	}

	public String getResultSetEndPosition()
	{
		return resultSetEndPosition;
	}

	public void setResultSetEndPosition(String resultSetEndPosition)
	{
		this.resultSetEndPosition = resultSetEndPosition;
	}

	public String getSearch()
	{
		return search;
	}

	public void setSearch(String search)
	{
		this.search = search;
	}

	public String getSearchMaxHits()
	{
		return searchMaxHits;
	}

	public void setSearchMaxHits(String searchMaxHits)
	{
		this.searchMaxHits = searchMaxHits;
	}

}
