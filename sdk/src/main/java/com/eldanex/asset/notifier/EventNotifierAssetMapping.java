/*
 * Pairs one notifier id with one asset id; the fields start null and are stored as given. With no
 * equals or hashCode, two mappings holding the same ids still count as different objects in sets
 * and maps.
 */
package com.eldanex.asset.notifier;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The event notifier asset mapping of com.eldanex.asset.notifier (the members its callers use).
 */
public class EventNotifierAssetMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier notifierID;
	private TeamsIdentifier assetId;

	public TeamsIdentifier getNotifierID()
	{
		return notifierID;
	}

	public void setNotifierID(TeamsIdentifier notifierID)
	{
		this.notifierID = notifierID;
	}

	public TeamsIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(TeamsIdentifier assetId)
	{
		this.assetId = assetId;
	}

}
