/*
 * Deletes a report in three steps, in this order: its design file in the report design folder
 * under the teams home, its record in report storage, and its entry in Report_Custom.js through
 * RemoveReportFromJsTask. Both the identifier and the file name must be non-null. The name must
 * also resolve inside the design folder before anything is deleted.
 */
package com.eldanex.server.reports.task;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.IOException;

public class RemoveReportTask extends TeamsTask {
	private TeamsIdentifier reportId = null;
	private String reportName = null;

	public RemoveReportTask(TeamsIdentifier reportId, String reportName) {
		this.reportId = reportId;
		this.reportName = reportName;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reportId", reportId);
		super.assertParameterNotNull("reportName", reportName);

	}

	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {

		// The setting is appended to the teams home with no separator, so the default
		// /data/reports/report_definitions relies on its own leading slash.
		String baseDir = SystemProperty.getTeamsHome()
				+ SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG", "REPORT_DESIGN_FOLDER",
						"/data/reports/report_definitions");
		// This check runs before any deletion, so a rejected name leaves the file, the storage
		// record and the JS entry all untouched.
		assertInsideFolder(baseDir, reportName);
		FileUtils.deleteFile(baseDir + File.separator + reportName);
		ReportStorageManager.getInstance().removeReport(reportId,
				request.getStorageContext());
		RemoveReportFromJsTask removereportFromJsTask = new RemoveReportFromJsTask(reportName);
		// This step runs after the file and storage record are already gone, so a failure here
		// leaves the JS entry pointing at a removed report.
		removereportFromJsTask.execute(request,securitySession);
		return new TaskResult();

	}

	/**
	 * Canonical paths resolve ".." and links before comparing. "../x" resolves outside the base
	 * and is rejected, and "" or "." resolves to the base itself and is rejected too.
	 * Path.startsWith compares whole name elements, so a sibling folder such as
	 * "report_definitionsX" does not count as inside "report_definitions".
	 */
	private static void assertInsideFolder(String baseDir, String name) throws BaseTeamsException {
		try {
			File base = new File(baseDir + File.separator).getCanonicalFile();
			File target = new File(baseDir + File.separator + name).getCanonicalFile();
			if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
				throw new BaseTeamsException("Invalid report name : " + name,
						"report file is not inside the report design folder");
			}
		} catch (IOException e) {
			throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
		}
	}

}
