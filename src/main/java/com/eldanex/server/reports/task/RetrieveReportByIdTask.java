/*
 * Fetches a single report by its identifier from report storage, for the request's storage
 * context, and returns it as the result object. Validation requires the identifier to be non-null.
 */
package com.eldanex.server.reports.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reports.Report;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;

public class RetrieveReportByIdTask extends TeamsTask<Report> {
	public TeamsIdentifier id = null;

	public RetrieveReportByIdTask(TeamsIdentifier id) {
		this.id = id;
	}

	@Override
	protected TaskResult<Report> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		TaskResult<Report> taskResult = new TaskResult<Report>();
		// Whatever storage returns is passed through as the result object without any check, so
		// callers must handle a missing report themselves.
		Report report = ReportStorageManager.getInstance().retrieveReportById(
				id, request.getStorageContext());
		taskResult.setResultObject(report);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("id", id);

	}

}
