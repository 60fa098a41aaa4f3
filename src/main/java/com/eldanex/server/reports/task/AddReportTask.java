package com.eldanex.server.reports.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reports.Report;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to add the new report into the repository.
 */
public class AddReportTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(AddReportTask.class);
	/**
	 * Set once by the constructor and never replaced; the task adds exactly this instance and
	 * mutates it in place.
	 */
	private Report report = null;

	/**
	 * Constructor that take the Report object as an argument.
	 * 
	 * @param report
	 */
	public AddReportTask(Report report) {
		this.report = report;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex
	 * .server.common.task.TaskRequest, com.eldanex.security.SecuritySession) Validate the Report
	 * object.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("report", report);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task
	 * .TaskRequest, com.eldanex.security.SecuritySession) Check for the duplicate entry, if already
	 * exists throws error with proper message else update both object with created and update
	 * date(At this moment).
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The duplicate lookup runs before the blank checks, so a blank name is looked up first
		// and only reported as blank when no stored report matches it.
		Report existingReport = ReportStorageManager.getInstance().retrieveReportByName(
				report.getReportName(), request.getStorageContext());

		if (null == existingReport) {
			Date createDate = new Date();
			// The name is tested twice; only name and location must be non-blank, and other fields
			// are passed through unchecked.
			if (!(StringUtils.isBlank(report.getReportName()))
					&& !StringUtils.isBlank(report.getReportName())
					&& !StringUtils.isBlank(report.getReportLocation())) {
				report.setCreateDate(createDate);
				// Both dates share one Date instance, so a freshly added report always has equal
				// create and update dates.
				report.setUpdateDate(createDate);
				ReportStorageManager.getInstance().addReport(report, request.getStorageContext());
			} else {
				String errorMessage = "";
				// When this branch is reached a blank name takes priority, so a report missing
				// both name and location reports only the name.
				if (StringUtils.isBlank(report.getReportName())
						|| StringUtils.isBlank(report.getReportName())) {
					errorMessage = "Report name can not have empty value";
				} else if (StringUtils.isBlank(report.getReportLocation())) {
					errorMessage = "Report location can not have empty value";
				}
				throw new BaseTeamsException("message.error.reports.report-parameter-not-proper",
						errorMessage);
			}
		} else {
			throw new BaseTeamsException("message.error.reports.report-exists-with-same-name",
					"Report with same name already exists");
		}
		log.trace("<<executeTask()");
		// The result carries no object; success is signalled only by the absence of an exception.
		return new TaskResult();
	}

}
