package com.eldanex.server.export.entity;

import com.eldanex.common.AssetContentType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Persistent asset content type, keyed by its code (e.g. BITMAP).
 */
public class AssetContentTypeEntity implements TeamsEntity
{
	private String code;
	private AssetContentType assetContentType;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public AssetContentType getAssetContentType()
	{
		return assetContentType;
	}

	/**
	 * Sets the content type; its code becomes this entity's key.
	 */
	public void setAssetContentType(AssetContentType assetContentType)
	{
		this.assetContentType = assetContentType;
		if (assetContentType != null)
		{
			this.code = assetContentType.getCode();
		}
	}

	@Override
	public TeamsIdentifier getEntityId()
	{
		return code == null ? null : new TeamsIdentifier(code);
	}
}
