package com.eldanex.asset;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Maps asset ids to an object associated with each asset (its metadata, security descriptor,
 * content info, ...), in the order the ids were put.
 */
public class AssetIdMap<V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<AssetIdentifier, V> map;

	public AssetIdMap()
	{
		map = new LinkedHashMap<AssetIdentifier, V>();
	}

	public AssetIdMap(int initialSize)
	{
		map = new LinkedHashMap<AssetIdentifier, V>(Math.max(initialSize, 1) * 2);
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
				map.put(toAssetId(e.getKey()), e.getValue());
			}
		}
	}

	private static AssetIdentifier toAssetId(TeamsIdentifier id)
	{
		if (id == null || id instanceof AssetIdentifier)
		{
			return (AssetIdentifier) id;
		}
		return new AssetIdentifier(id.asString());
	}

	public void putAssetIdAndAssociatedObject(AssetIdentifier assetId, V associatedObject)
	{
		map.put(toAssetId(assetId), associatedObject);
	}

	public V getAssociatedObjectForAssetId(AssetIdentifier assetId)
	{
		return map.get(toAssetId(assetId));
	}

	/**
	 * The object of the asset whose id has the given id's value.
	 */
	public V getAssociatedObjectForTeamsId(TeamsIdentifier id)
	{
		return map.get(toAssetId(id));
	}

	public boolean containsAssetId(AssetIdentifier assetId)
	{
		return map.containsKey(toAssetId(assetId));
	}

	public AssetIdentifier[] getAssetIds()
	{
		return map.keySet().toArray(new AssetIdentifier[map.size()]);
	}

	public Set<AssetIdentifier> getAssetIdSet()
	{
		return map.keySet();
	}

	public Collection<V> getAssociatedObjects()
	{
		return map.values();
	}

	/**
	 * The entries as a live map.
	 */
	public Map<AssetIdentifier, V> asMap()
	{
		return map;
	}

	public int size()
	{
		return map.size();
	}

	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	public void clear()
	{
		map.clear();
	}

	/**
	 * The asset ids as plain Teams ids.
	 */
	public TeamsIdentifier[] getTeamsIds()
	{
		return map.keySet().toArray(new TeamsIdentifier[map.size()]);
	}

	public String toString()
	{
		return "AssetIdMap" + map;
	}
}
