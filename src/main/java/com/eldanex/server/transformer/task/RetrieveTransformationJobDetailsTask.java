/*
 * Looks up transformation job details by job id as a server task. During validation, the id given
 * to the constructor is asserted not null under the label "DMTS Job ID". executeTask then asks the
 * shared TransformerStorageManager instance for the details matching that id under the request's
 * storage context. It returns those details as the result object.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformationJobDetails;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTransformationJobDetailsTask extends TeamsTask<TransformationJobDetails>
{
	private String dmtsJobId;
	
	private static final Log log = LogFactory.getLog(RetrieveTransformationJobDetailsTask.class);
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		super.assertParameterNotNull("DMTS Job ID", dmtsJobId);
		
	}
	
	public RetrieveTransformationJobDetailsTask(String dmtsJobId)
	{
		this.dmtsJobId = dmtsJobId;
		
	}

	@Override
	protected TaskResult<TransformationJobDetails> executeTask(
			TaskRequest request, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The details go into the result exactly as the storage manager returns them, so a lookup
		// that finds nothing hands back whatever the manager produces in that case.
		TransformationJobDetails jobDetails = TransformerStorageManager.getInstance().retrieveTransformationJobDetailsByJobId(dmtsJobId,request.getStorageContext());
		TaskResult<TransformationJobDetails> result = new TaskResult<TransformationJobDetails>();
		result.setResultObject(jobDetails);
		log.trace("<<executeTask()");
		return result;
		
	}

}
