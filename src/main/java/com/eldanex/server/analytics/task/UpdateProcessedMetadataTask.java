/*
 * Passes a list of metadata field ids to AnalyticsMetadataStorageManager.updateProcessedMetadata,
 * skipping the call for a null or empty list. Unlike the configured-metadata update, it sends no
 * cache broadcast. Its result is TRUE whenever it finishes without an exception.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsMetadataStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateProcessedMetadataTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(UpdateProcessedMetadataTask.class);

	/**
	 * Field ids are passed unchanged to updateProcessedMetadata; the task does not check them.
	 */
	private List<TeamsIdentifier> _fieldIdList;

	public UpdateProcessedMetadataTask(final List<TeamsIdentifier> theFieldIdList)
	{
		super();
		_fieldIdList = theFieldIdList;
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
		log.trace(">>>ExecuteTask. UpdateProcessedMetadataTask");

		if (_fieldIdList != null && _fieldIdList.size() > 0)
		{
			AnalyticsMetadataStorageManager.getInstance().updateProcessedMetadata(_fieldIdList,
					theRequest.getStorageContext());

		}

		// A skipped call and a completed update return the same TRUE result.
		TaskResult<Boolean> result = ContainerUtils.createTaskResult(Boolean.valueOf(true));

		log.trace("<<<ExecuteTask. UpdateProcessedMetadataTask");

		return result;

	}

}
