/*
 * Merges a caller-supplied list of analytics events into the stored ones and writes the result
 * back. executeTask loads every stored event. mergeLists then copies the enabled flag and any
 * non-null seed date from each supplied event onto the stored event with the same id, and only
 * those stored events are saved. After a save, a broadcast asks the servers to clear their
 * ANALYTICS_DATA_AGENT cache category. The result is TRUE whenever the task finishes without an
 * exception.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsEventStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateConfiguredEventsTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(UpdateConfiguredEventsTask.class);

	/**
	 * Supplied events: only their id, enabled flag and seed date are read, and they are not saved
	 * themselves.
	 */
	private List<AnalyticsEvent> _eventList;

	public UpdateConfiguredEventsTask(final List<AnalyticsEvent> theEventList)
	{
		super();
		_eventList = theEventList;
	}

	@Override
	protected void validateRequestAndParameters(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		// No assertions
	}

	@Override
	protected TaskResult<Boolean> executeTask(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. UpdateConfiguredEventsTask");

		List<AnalyticsEvent> oldEventList = AnalyticsEventStorageManager.getInstance().retrieveAll(
				theRequest.getStorageContext());
		List<AnalyticsEvent> newEventList = mergeLists(oldEventList);

		// mergeLists returns null for a null or empty supplied list, so nothing is saved or
		// broadcast then.
		if (newEventList != null && newEventList.size() > 0)
		{
			AnalyticsEventStorageManager.getInstance().saveOrUpdateList(newEventList, theRequest.getStorageContext());

			// Tell the servers to clear their data agent cache category
			CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(
					CacheConstants.CACHE_TOPIC_SERVER, new String[] { "ANALYTICS_DATA_AGENT" });
			cachemanagerbroadcasthelper.clearRemoteCacheCategories();
		}

		TaskResult<Boolean> result = ContainerUtils.createTaskResult(Boolean.valueOf(true));

		log.trace("<<<ExecuteTask. UpdateConfiguredEventsTask");

		return result;

	}

	private List<AnalyticsEvent> mergeLists(final List<AnalyticsEvent> oldList)
	{
		List<AnalyticsEvent> mergeList = null;

		if (_eventList != null && !_eventList.isEmpty())
		{
			mergeList = new ArrayList<AnalyticsEvent>();
			// Indexes stored events by id; if two share an id, the later one in the list wins.
			Map<TeamsIdentifier, AnalyticsEvent> eventMap = new HashMap<TeamsIdentifier, AnalyticsEvent>();
			for(AnalyticsEvent event : oldList)
			{
				eventMap.put(event.getEventId(), event);
			}

			AnalyticsEvent oldEvent;
			for (AnalyticsEvent event : _eventList)
			{
				oldEvent = eventMap.get(event.getEventId());
				// The stored object is changed in place, so the saved list holds the loaded
				// entities, not the supplied ones.
				if (oldEvent.isEnabled() != event.isEnabled())
				{
					oldEvent.setEnabled(event.isEnabled());
				}

				// A null seed date leaves the stored one untouched, so this path can set a seed
				// date but never clear it.
				if (event.getSeedDate() != null)
				{
					oldEvent.setSeedDate(event.getSeedDate());
				}

				// A supplied id that appears twice adds the same stored object twice.
				mergeList.add(oldEvent);

			}
		}

		return mergeList;
	}
}
