package com.eldanex.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from TEAMS ids to an object associated with each (kept in the order put).
 */
public class TeamsIdMap<V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<TeamsIdentifier, V> map;

	public TeamsIdMap()
	{
		map = new LinkedHashMap<TeamsIdentifier, V>();
	}

	public TeamsIdMap(int initialCapacity)
	{
		map = new LinkedHashMap<TeamsIdentifier, V>(Math.max(initialCapacity, 1));
	}

	public void putTeamsIdAndAssociatedObject(TeamsIdentifier id, V object)
	{
		map.put(id, object);
	}

	public V getAssociatedObjectForTeamsId(TeamsIdentifier id)
	{
		return map.get(id);
	}

	public boolean containsTeamsId(TeamsIdentifier id)
	{
		return map.containsKey(id);
	}

	public Set<TeamsIdentifier> getTeamsIdSet()
	{
		return map.keySet();
	}

	public Collection<V> getAssociatedObjects()
	{
		return map.values();
	}

	/**
	 * @return the ids and objects as a map (the map itself, not a copy)
	 */
	public Map<TeamsIdentifier, V> asMap()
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
}
