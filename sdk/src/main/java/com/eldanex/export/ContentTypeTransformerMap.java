package com.eldanex.export;

import com.eldanex.asset.AssetIdentifier;

import java.util.List;

/**
 * The export transformers to run on every asset of one content type, except on the assets listed as excluded.
 */
public class ContentTypeTransformerMap extends TransformerMap
{
	private static final long serialVersionUID = 1L;

	private String contentType;
	private List<AssetIdentifier> exclusionAssetIdList;

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * @return the assets of the content type that are exported untransformed
	 */
	public List<AssetIdentifier> getExclusionAssetIdList()
	{
		return exclusionAssetIdList;
	}

	public void setExclusionAssetIdList(List<AssetIdentifier> exclusionAssetIdList)
	{
		this.exclusionAssetIdList = exclusionAssetIdList;
	}
}
