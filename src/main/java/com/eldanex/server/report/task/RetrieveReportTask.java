/*
 * Runs a report as a task: the constructor keeps the report id and an optional parameter map,
 * validation requires only the id, and executeTask asks ReportUtil.execute for the rendered HTML
 * stream and returns it as the task result.
 */
package com.eldanex.server.report.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.report.util.ReportUtil;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReportTask extends TeamsTask<InputStream>{

	private static final Log log = LogFactory.getLog(RetrieveReportTask.class);
	
	String reportId ="";
	/**
	 * May stay null; ReportUtil.execute then sets no parameter values on the run and keys the
	 * cache by the id alone.
	 */
	Map<String, String> paramsMap = null;

	public RetrieveReportTask(String reportId, Map<String, String> paramsMap) {
		super();
		this.reportId = reportId;
		this.paramsMap = paramsMap;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reportId", reportId);
	}

	@Override
	protected TaskResult<InputStream> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<InputStream> taskResult = null;
		
		try {
			
			// May be null when the render does not succeed, and that null is then returned inside
			// the result.
			InputStream iStream = new ReportUtil().execute(reportId, paramsMap, session);
			taskResult = new TaskResult<InputStream>();
			taskResult.setResultObject(iStream);

			
			return taskResult;
		}catch (BaseTeamsException bte) {
			throw bte;
	    } 
	}
}
