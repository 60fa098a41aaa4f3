/*
 * Fetches participant records for an array of user identifiers through the workflow storage
 * manager and returns them as the task result. The null check runs inside executeTask, because the
 * validation hook inherited from WorkflowTask does nothing.
 */
package com.eldanex.server.workflow.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.workflow.entity.WorkflowStorageManager;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveParticipantTask extends WorkflowTask<ParticipantData[]> {

	/** log */
	private static final Log log = LogFactory.getLog(RetrieveParticipantTask.class); 
	
	/** Users whose participant data is retrieved. */
	private UserIdentifier[] users = null;
	
	public RetrieveParticipantTask(UserIdentifier[] user)
	{
		super();
		this.users 		= user;
	}
	

	@Override
	protected TaskResult<ParticipantData[]> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException 
	{
		log.debug(">>>RetrieveParticipantTask");			
		
		// Only a null array is rejected here; an empty array or null elements reach the storage
		// manager unchecked.
		TaskResult<ParticipantData[]> taskResult = null;this.assertParameterNotNull("Teams User Id", users);
	
		ParticipantData[] participants = WorkflowStorageManager.getInstance().retrieveParticipant(users, request.getStorageContext(), session);
		taskResult = new TaskResult<ParticipantData[]>();		
		taskResult.setResultObject(participants);
		// The result code is set to 0 only after retrieval returns; an exception from the storage
		// manager skips this and propagates to the caller.
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<RetrieveParticipantTask");
		
		return taskResult;
	}
	
}
