/*
 * Saves changes to an existing report. The report is first stamped with the current time as its
 * update date and then handed to report storage for the request's storage context. Only the report
 * itself must be non-null.
 */
package com.eldanex.server.reports.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reports.Report;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;

import java.util.Date;

public class UpdateReportTask extends TeamsTask {
	private Report report = null;
	private String oldReportName = null;

	public UpdateReportTask(Report report, String oldReportName) {
		this.report = report;
		this.oldReportName=oldReportName;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("report", report);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The date is set on the caller's own Report object before the update call, so the stored
		// record carries it and the caller's object shows the new date afterwards.
		Date updateDate = new Date();
		report.setUpdateDate(updateDate);
		ReportStorageManager.getInstance().updateReport(report,
				request.getStorageContext());

		return new TaskResult();
	}

}
