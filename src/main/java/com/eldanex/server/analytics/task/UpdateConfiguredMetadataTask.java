/*
 * Saves a caller-supplied list of configured metadata fields through
 * AnalyticsMetadataStorageManager. When the list is non-empty, it then broadcasts a request for
 * servers to clear their ANALYTICS_DATA_AGENT and METADATA_INFO cache categories. A null or empty
 * list skips both steps, and the result is TRUE whenever the task finishes without an exception.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsMetadataStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateConfiguredMetadataTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(UpdateConfiguredMetadataTask.class);

	/**
	 * Fields are handed to storage as given; validateRequestAndParameters checks nothing, so null
	 * is allowed and simply means no update.
	 */
	private List<MetadataField> _fieldList;

	public UpdateConfiguredMetadataTask(final List<MetadataField> theFieldList)
	{
		super();
		_fieldList = theFieldList;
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
		log.trace(">>>ExecuteTask. UpdateConfiguredMetadataTask");

		// The broadcast comes after the storage call, so servers are told to drop cached entries
		// only once the new field list has been handed to storage.
		if (_fieldList != null && _fieldList.size() > 0)
		{
			AnalyticsMetadataStorageManager.getInstance().updateConfiguredFieldList(_fieldList,
					theRequest.getStorageContext());

			// Tell the servers to clear their data agent and metadata info cache categories
			CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(
					CacheConstants.CACHE_TOPIC_SERVER, new String[] { "ANALYTICS_DATA_AGENT", "METADATA_INFO" });
			cachemanagerbroadcasthelper.clearRemoteCacheCategories();
		}

		TaskResult<Boolean> result = ContainerUtils.createTaskResult(Boolean.valueOf(true));

		log.trace("<<<ExecuteTask. UpdateConfiguredMetadataTask");

		return result;

	}

}
