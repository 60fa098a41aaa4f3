package com.eldanex.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * The JVM's object cache: objects kept by category and key. Removals can be broadcast on a cache
 * topic so that the other servers (or clients) listening on it drop their copies too.
 */
public class CacheManager
{
	private static final Log log = LogFactory.getLog(CacheManager.class);

	private static final CacheManager INSTANCE = new CacheManager();

	/** Stands for a null value (a cached "nothing found"). */
	private static final Object NULL_VALUE = new Object();

	private final Map<String, Map<Object, Object>> categories = new ConcurrentHashMap<String, Map<Object, Object>>();

	protected CacheManager()
	{
	}

	public static CacheManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return the object cached under the category and key, or null when there is none
	 */
	public Object getCachedObject(String category, Object key)
	{
		Map<Object, Object> map = categories.get(category);
		Object value = map == null || key == null ? null : map.get(key);
		return value == NULL_VALUE ? null : value;
	}

	/**
	 * Caches the object under the category and key, replacing what was there.
	 */
	public void setCachedObject(String category, Object key, Object value)
	{
		if (category == null || key == null)
		{
			return;
		}
		Map<Object, Object> map = categories.get(category);
		if (map == null)
		{
			synchronized (categories)
			{
				map = categories.get(category);
				if (map == null)
				{
					map = new ConcurrentHashMap<Object, Object>();
					categories.put(category, map);
				}
			}
		}
		map.put(key, value == null ? NULL_VALUE : value);
	}

	public void removeCachedObject(String category, Object key)
	{
		Map<Object, Object> map = categories.get(category);
		if (map != null && key != null)
		{
			map.remove(key);
		}
	}

	/**
	 * Removes one entry from a map cached under the category and key.
	 */
	public void removeCachedEntry(String category, Object key, Object entryKey)
	{
		Object value = getCachedObject(category, key);
		if (value instanceof Map && entryKey != null)
		{
			((Map<?, ?>) value).remove(entryKey);
		}
	}

	/**
	 * Removes every object of the category.
	 */
	public void removeCachedCategory(String category)
	{
		if (category != null)
		{
			categories.remove(category);
		}
	}

	/**
	 * Removes the object here and tells the listeners of the topic to remove it too.
	 */
	public void broadcastRemoveCachedObject(String topic, String category, Object key) throws BaseTeamsException
	{
		removeCachedObject(category, key);
		new CacheManagerBroadcastHelper(topic, new String[] { category }).clearRemoteCacheObject(key);
	}

	/**
	 * Removes an entry of a cached map here and tells the listeners of the topic to remove it too.
	 */
	public void broadcastRemoveCachedEntry(String topic, String category, Object key, Object entryKey) throws BaseTeamsException
	{
		removeCachedEntry(category, key, entryKey);
		new CacheManagerBroadcastHelper(topic, new String[] { category }).clearRemoteCacheEntry(key, entryKey);
	}

	/**
	 * Removes the whole category here and tells the listeners of the topic to remove it too.
	 */
	public void broadcastRemoveCachedCategory(String topic, String category) throws BaseTeamsException
	{
		removeCachedCategory(category);
		new CacheManagerBroadcastHelper(topic, new String[] { category }).clearRemoteCacheCategories();
	}
}
