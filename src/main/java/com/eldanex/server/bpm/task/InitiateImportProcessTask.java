/*
 * Starts an import business process for an import job context through the BPM service obtained for
 * the session's login name. The process instance id returned by the service is placed directly in
 * the task result with result code 0. Validation requires a job with either an XML file path or a
 * non-empty source asset list.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ImportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiateImportProcessTask extends TeamsTask
{
	private static final Log				log	= LogFactory
														.getLog(InitiateImportProcessTask.class);

	private ProcessDefinitionId					_processDefinitionId;
	private ImportJobProcessContext	_importJobProcessContext;

	public InitiateImportProcessTask(ProcessDefinitionId processDefinitionId, ImportJobProcessContext importJobProcessContext)
	{
		_processDefinitionId = processDefinitionId;
		_importJobProcessContext = importJobProcessContext;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);

		// instantiate a process
		ProcessInstanceId processInstanceId = bpmService.instantiateProcess(_processDefinitionId, _importJobProcessContext);

		TaskResult taskResult = new TaskResult();
		// The result object is the bare ProcessInstanceId as returned by instantiateProcess.
		taskResult.getResultDetails().setResultObject(processInstanceId);
		taskResult.getResultDetails().setResultCode(0);

		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		ImportJob importJob = _importJobProcessContext.getImportJob();
		super.assertParameterNotNull("job", importJob);
		// Example: a job with a null XML path and an empty asset list fails, while a job with
		// either an XML path or at least one asset passes.
		super.assertParameter("job", (importJob.getImportXmlFilePath() != null || (importJob.getImportAssetList() != null && !importJob.getImportAssetList().isEmpty())), "No XML or source assets for import job");
	}
}
