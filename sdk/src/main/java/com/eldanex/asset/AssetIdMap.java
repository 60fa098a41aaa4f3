package com.eldanex.asset;

import java.util.Map;
import java.util.Set;

import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Maps asset ids to an object associated with each asset (its metadata, security descriptor,
 * content info, ...), in the order the ids were put. Any Teams id put or looked up is taken as the
 * asset id with the same value.
 */
public class AssetIdMap<V> extends TeamsIdMap<V>
{
	private static final long serialVersionUID = 1L;

	public AssetIdMap()
	{
		super();
	}

	public AssetIdMap(int initialSize)
	{
		super(Math.max(initialSize, 1) * 2);
	}

	/**
	 * A map holding the entries of the given map, its ids taken as asset ids.
	 */
	public AssetIdMap(Map<? extends TeamsIdentifier, ? extends V> entries)
	{
		this(entries == null ? 0 : entries.size());
		if (entries != null)
		{
			for (Map.Entry<? extends TeamsIdentifier, ? extends V> e : entries.entrySet())
			{
				putTeamsIdAndAssociatedObject(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * A map holding the entries of the given Teams id map, its ids taken as asset ids.
	 */
	public AssetIdMap(TeamsIdMap<? extends V> entries)
	{
		this(entries == null ? null : entries.asMap());
	}

	private static AssetIdentifier toAssetId(TeamsIdentifier id)
	{
		if (id == null || id instanceof AssetIdentifier)
		{
			return (AssetIdentifier) id;
		}
		return new AssetIdentifier(id.asString());
	}

	@Override
	public void putTeamsIdAndAssociatedObject(TeamsIdentifier id, V associatedObject)
	{
		super.putTeamsIdAndAssociatedObject(toAssetId(id), associatedObject);
	}

	@Override
	public V getAssociatedObjectForTeamsId(TeamsIdentifier id)
	{
		return super.getAssociatedObjectForTeamsId(toAssetId(id));
	}

	@Override
	public boolean containsTeamsId(TeamsIdentifier id)
	{
		return super.containsTeamsId(toAssetId(id));
	}

	public void putAssetIdAndAssociatedObject(AssetIdentifier assetId, V associatedObject)
	{
		putTeamsIdAndAssociatedObject(assetId, associatedObject);
	}

	public V getAssociatedObjectForAssetId(AssetIdentifier assetId)
	{
		return getAssociatedObjectForTeamsId(assetId);
	}

	public boolean containsAssetId(AssetIdentifier assetId)
	{
		return containsTeamsId(assetId);
	}

	public AssetIdentifier[] getAssetIds()
	{
		return getAssetIdSet().toArray(new AssetIdentifier[size()]);
	}

	/**
	 * The asset ids (a live view of the keys, all of them asset ids).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set<AssetIdentifier> getAssetIdSet()
	{
		return (Set) getTeamsIdSet();
	}

	public void clear()
	{
		asMap().clear();
	}

	/**
	 * The asset ids as plain Teams ids.
	 */
	public TeamsIdentifier[] getTeamsIds()
	{
		return getTeamsIdSet().toArray(new TeamsIdentifier[size()]);
	}

	@Override
	public String toString()
	{
		return "AssetIdMap" + asMap();
	}
}
