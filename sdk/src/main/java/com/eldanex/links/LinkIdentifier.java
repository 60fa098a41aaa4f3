package com.eldanex.links;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The link identifier of com.eldanex.links (the members its callers use).
 */
public class LinkIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier sourceId;
	private AssetIdentifier destinationId;
	private TeamsIdentifier linkTypeId;

	public AssetIdentifier getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(AssetIdentifier sourceId)
	{
		this.sourceId = sourceId;
	}

	public AssetIdentifier getDestinationId()
	{
		return destinationId;
	}

	public void setDestinationId(AssetIdentifier destinationId)
	{
		this.destinationId = destinationId;
	}

	public TeamsIdentifier getLinkTypeId()
	{
		return linkTypeId;
	}

	public void setLinkTypeId(TeamsIdentifier linkTypeId)
	{
		this.linkTypeId = linkTypeId;
	}

}
