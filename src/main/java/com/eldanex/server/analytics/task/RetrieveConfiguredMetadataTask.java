/*
 * Returns the analytics metadata fields that the storage manager reports as configured, read
 * through the request's storage context and passed back unchanged as the task result.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsMetadataStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveConfiguredMetadataTask extends TeamsTask<List<AnalyticsMetadataField>> {

	private static final Log log = LogFactory.getLog(RetrieveConfiguredMetadataTask.class);

	public RetrieveConfiguredMetadataTask() {
	}

	/**
	 * Empty because the task takes no parameters of its own; only the request's storage context is
	 * used.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {}

	@Override
	protected TaskResult<List<AnalyticsMetadataField>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		List<AnalyticsMetadataField> fieldList = null;
		log.trace(">>>ExecuteTask. RetrieveConfiguredMetadataTask");
		// All selection is done by the storage manager; this task adds only trace logging and the
		// TaskResult wrapper.
		fieldList = AnalyticsMetadataStorageManager.getInstance().retrieveConfiguredAnalyticsMetadataFields(request.getStorageContext());

		TaskResult<List<AnalyticsMetadataField>> result = new TaskResult<List<AnalyticsMetadataField>>();
		result.setResultObject(fieldList);
		log.trace("<<<ExecuteTask. RetrieveConfiguredMetadataTask");
		return result;
	}

}
