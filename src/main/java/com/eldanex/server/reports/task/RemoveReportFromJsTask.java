/*
 * Removes one report's entry from Report_Custom.js in the reports UI directory. The whole file is
 * read into memory, and the first otui.ReportDisplayService block whose "id" equals the report
 * name is found with a regular expression. The file is then rewritten with that block cut out. If
 * the file does not exist or no block matches, the file is left untouched and an empty result is
 * still returned.
 */
package com.eldanex.server.reports.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveReportFromJsTask extends TeamsTask {

	private static Log log = LogFactory.getLog(RemoveReportFromJsTask.class);
	private String reportName = null;
	private boolean defaultReport = false;
	private static final String JS_FILE_NAME = "Report_Custom.js";

	public RemoveReportFromJsTask(String reportName) {
		this.reportName = reportName;

	}

	public RemoveReportFromJsTask(String reportName, boolean defaultReport) {
		this.reportName = reportName;
		this.defaultReport = defaultReport;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		return;
	}

	@Override
	public TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RemoveReportFromJsTask");
		String jsFilePath = AdminImportUtils.getReportsUiDirectory().toString() + File.separator + JS_FILE_NAME;

		//check js file existence
		if (FileUtils.verifyPath(jsFilePath)) {

			try {
				StringBuilder builder = getJsContent(jsFilePath);

				// (?s) lets . cross line breaks, and the tempered group
				// (?:(?!otui\.ReportDisplayService).)* stops a match from starting at an earlier
				// block and running on into the one holding the id. The lazy .*? ends the match at
				// the first "});" after the id, and leading whitespace is taken with it.
				// Pattern.quote makes a name like "a.b" match only literally, and \s* accepts
				// trailing spaces inside the id string.
				String regex = "(?s)\\s*otui.ReportDisplayService(?:(?!otui\\.ReportDisplayService).)*\"id\"\\s*:\\s*\"" + Pattern.quote(reportName) + "\\s*\".*?\\}\\);";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(builder);

				//if report exists
				if (matcher.find()) {
					// replaceFirst removes only the first matching block, so if the name was
					// registered twice, one entry stays in the file.
					FileUtils.writeStringToTextFile(jsFilePath, matcher.replaceFirst(""));
				}
			} catch (IOException e) {
				// Failures from reading or from writing are both reported as the same
				// BaseTeamsException, carrying the IOException message.
				throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
			}

		}

		log.trace("<<<RemoveReportFromJsTask");
		return new TaskResult();
	}

	private StringBuilder getJsContent(String jsFilePath) throws IOException {

		StringBuilder builder = new StringBuilder(1024);

		// read Report_Custom.js contents line by line
		BufferedReader br = new BufferedReader(new FileReader(FileUtils.verifyFilePathForDataTraversal(jsFilePath)));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				builder.append(line);
				// Every line is re-terminated with the platform separator, so the rewritten file
				// uses that separator throughout, whatever endings it had before.
				builder.append(System.getProperty("line.separator"));
			}

		} finally {
			br.close();
		}

		return builder;
	}

}
