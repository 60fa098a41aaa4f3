/*
 * Registers transformation job details as a server task whose result type is Void. The constructor
 * stores the details, and validation asserts they are not null under the label "Transformation Job
 * Details". executeTask passes them, with the request's storage context, to the shared
 * TransformerStorageManager instance and returns an empty TaskResult.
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

public class RegisterTransformationJobTask extends TeamsTask<Void> {
	
	private TransformationJobDetails jobDetails;
	
	private static final Log log = LogFactory.getLog(RegisterTransformationJobTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		super.assertParameterNotNull("Transformation Job Details", jobDetails);
		
	}
	
	public RegisterTransformationJobTask(TransformationJobDetails jobDetails)
	{
		this.jobDetails = jobDetails;
	}
	

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
			// Any BaseTeamsException thrown by the storage manager propagates out of executeTask,
			// since nothing here catches it.
			TransformerStorageManager.getInstance().registerTransformationJob(jobDetails, request.getStorageContext());	
			
		log.trace("<<executeTask()");
		return new TaskResult<Void>();
		
		
	}

	

}
