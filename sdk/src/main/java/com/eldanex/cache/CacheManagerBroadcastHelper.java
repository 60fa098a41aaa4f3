package com.eldanex.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;

/**
 * Clears cache categories (or single cached objects) in this JVM and broadcasts the clearing on a
 * cache topic, one message per category ({@link #CATEGORY_KEY}, and {@link #OBJECT_KEY} /
 * {@link #ENTRY_KEY} when only an object or a map entry is meant).
 */
public class CacheManagerBroadcastHelper
{
	private static final Log log = LogFactory.getLog(CacheManagerBroadcastHelper.class);

	/** JMS type of cache messages. */
	public static final String MESSAGE_TYPE = "Clear cache";
	public static final String CATEGORY_KEY = "CACHE_CATEGORY";
	public static final String OBJECT_KEY = "CACHE_OBJECT_KEY";
	public static final String ENTRY_KEY = "CACHE_ENTRY_KEY";

	private final String topic;
	private final String[] categories;

	public CacheManagerBroadcastHelper(String topic, String[] categories)
	{
		this.topic = topic;
		this.categories = categories == null ? new String[0] : categories;
	}

	/**
	 * Clears the categories here and on the listeners of the topic.
	 */
	public void clearRemoteCacheCategories() throws BaseTeamsException
	{
		for (String category : categories)
		{
			CacheManager.getInstance().removeCachedCategory(category);
		}
		send(null, null);
	}

	/**
	 * Tells the listeners of the topic to drop the object with the key from the categories.
	 */
	public void clearRemoteCacheObject(Object key) throws BaseTeamsException
	{
		send(key, null);
	}

	/**
	 * Tells the listeners of the topic to drop an entry of the map cached with the key.
	 */
	public void clearRemoteCacheEntry(Object key, Object entryKey) throws BaseTeamsException
	{
		send(key, entryKey);
	}

	/**
	 * Applies a cache message received from a cache topic to this JVM's cache.
	 */
	public static void applyMessage(Map<String, Object> message)
	{
		String category = (String) message.get(CATEGORY_KEY);
		Object key = message.get(OBJECT_KEY);
		Object entry = message.get(ENTRY_KEY);
		if (category == null)
		{
			return;
		}
		if (key == null)
		{
			CacheManager.getInstance().removeCachedCategory(category);
		}
		else if (entry == null)
		{
			CacheManager.getInstance().removeCachedObject(category, key);
		}
		else
		{
			CacheManager.getInstance().removeCachedEntry(category, key, entry);
		}
	}

	private void send(Object key, Object entryKey) throws BaseTeamsException
	{
		List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>(categories.length);
		for (String category : categories)
		{
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(CATEGORY_KEY, category);
			if (key != null)
			{
				m.put(OBJECT_KEY, String.valueOf(key));
			}
			if (entryKey != null)
			{
				m.put(ENTRY_KEY, String.valueOf(entryKey));
			}
			messages.add(m);
		}
		if (log.isDebugEnabled())
		{
			log.debug("Broadcasting cache clear of " + messages.size() + " categories on " + topic);
		}
		JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, topic, MESSAGE_TYPE, messages, false, false);
	}
}
