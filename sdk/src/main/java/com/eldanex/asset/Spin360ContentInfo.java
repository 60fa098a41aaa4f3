/*
 * Carries an asset id together with a list of content infos and a rows and a columns value, all
 * set and read through plain accessors that check nothing.
 */
package com.eldanex.asset;

import com.eldanex.content.ContentInfo;
import java.io.Serializable;
import java.util.List;

/**
 * The spin360 content info of com.eldanex.asset (the members its callers use).
 */
public class Spin360ContentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<ContentInfo> contentList;
	private AssetIdentifier assetId;
	/**
	 * Rows and columns are held as strings rather than numbers, so a reader must parse them; both
	 * stay null until set.
	 */
	private String rows;
	private String columns;

	public List<ContentInfo> getContentList()
	{
		return contentList;
	}

	public void setContentList(List<ContentInfo> contentList)
	{
		this.contentList = contentList;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public String getRows()
	{
		return rows;
	}

	public void setRows(String rows)
	{
		this.rows = rows;
	}

	public String getColumns()
	{
		return columns;
	}

	public void setColumns(String columns)
	{
		this.columns = columns;
	}

}
