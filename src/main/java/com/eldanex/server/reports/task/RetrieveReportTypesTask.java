/*
 * Returns the list of report types known to report storage for the request's storage context. The
 * task takes no parameters, so its validation has nothing to check.
 */
package com.eldanex.server.reports.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;

import java.util.List;

public class RetrieveReportTypesTask extends TeamsTask<List<String>> {
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<String>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		TaskResult<List<String>> taskResult = new TaskResult<List<String>>();
		// The list from storage becomes the result object as it is, with no filtering or sorting.
		List<String> reportTypes = ReportStorageManager.getInstance()
				.retrieveReportTypes(request.getStorageContext());
		taskResult.setResultObject(reportTypes);
		return taskResult;
	}

}
