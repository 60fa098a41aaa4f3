/*
 * Runs a report-parameter lookup as a task: the constructor keeps the report id, validation
 * rejects a null id, and executeTask asks ReportUtil.getParametersForReport for the design's
 * scalar parameters and returns them as the task result. A missing design, or an id that leads
 * outside the design folder, arrives as a BaseTeamsException from ReportUtil and is rethrown
 * unchanged.
 */
package com.eldanex.server.report.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.report.ReportParameters;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.report.util.ReportUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReportParamsTask extends TeamsTask<List<ReportParameters>>{

	private static final Log log = LogFactory.getLog(RetrieveReportParamsTask.class);
	private String reportId = "";

	public RetrieveReportParamsTask(String reportId) {
		super();
		this.reportId = reportId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		super.assertParameterNotNull("reportId", this.reportId);

	}

	@Override
	protected TaskResult<List<ReportParameters>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {


		log.trace(">>executeTask()");
		
		TaskResult<List<ReportParameters>> taskResult = null;
		
		try {
			// The list is empty, not null, when the design has no scalar parameters.
			List<ReportParameters> reportParameterList=  new ReportUtil().getParametersForReport(this.reportId,session);
			taskResult = new TaskResult<List<ReportParameters>>();
			taskResult.setResultObject(reportParameterList);
			
		}catch (BaseTeamsException bte) {
			throw bte;
	    } 
		// Reached only on success; an exception leaves before this trace.
		log.trace("<<executeTask()");
		return taskResult;
	}

}
