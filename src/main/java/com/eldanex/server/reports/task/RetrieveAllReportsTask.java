/*
 * Returns reports from report storage for the request's storage context. All reports are returned
 * when no type is given; otherwise only reports of that type. Validation limits the type to six
 * fixed names, and an unknown name fails before any storage call is made.
 */
package com.eldanex.server.reports.task;

import com.amazonaws.util.StringUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reports.Report;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllReportsTask extends TeamsTask<List<Report>> {

	private static final Log log = LogFactory
			.getLog(RetrieveAllReportsTask.class);

	/**
	 * Null or empty means no filter; both constructors leave it that way unless a type is passed.
	 */
	private String _type = null;

	public RetrieveAllReportsTask() {
	}

	public RetrieveAllReportsTask(String type) {
		_type = type;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		// The comparison is case-sensitive, so "assets" is rejected while "Assets" passes. An
		// empty string skips the check entirely.
		if (!StringUtils.isNullOrEmpty(_type)
				&& !_type.equals("Assets")
				&& !_type.equals("AssetInspector")
				&& !_type.equals("UserProfile")
				&& !_type.equals("Dashboards")
				&& !_type.equals("System")
				&& !_type.equals("Usage")) {
			throw new BaseTeamsException(
					"message.error.common.invalid-reports-type",
					"specified reports type is invalid");
		}
	}

	@Override
	protected TaskResult<List<Report>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>ExecuteTask. RetrieveReportsTask");
		TaskResult<List<Report>> taskResult = new TaskResult<List<Report>>();
		List<Report> reports = null;
		// This uses the same null-or-empty test as validation, so an empty type string returns
		// every report rather than none.
		if (StringUtils.isNullOrEmpty(_type)) {
			reports = ReportStorageManager.getInstance().retrieveAllReports(
					request.getStorageContext());
		} else {
			reports = ReportStorageManager.getInstance().retrieveReportsByType(
					_type, request.getStorageContext());
		}

		taskResult.setResultObject(reports);

		log.trace("<<ExecuteTask. RetrieveReportsTask");

		return taskResult;
	}

}
