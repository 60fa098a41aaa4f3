/*
 * Writes one participant's changes through the workflow storage manager after checking that the
 * participant and its first and last names are present. The returned result carries a code of 0
 * and no result object.
 */
package com.eldanex.server.workflow.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.workflow.entity.WorkflowStorageManager;
import com.eldanex.user.ParticipantData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateParticipantTask extends WorkflowTask 
{
	/** log */
	private static final Log log = LogFactory.getLog(UpdateParticipantTask.class); 

	private ParticipantData participant = null;
	
	public UpdateParticipantTask(ParticipantData participant) 
	{
		super();
		this.participant = participant;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException 
	{
		log.debug(">>>UpdateParticipantTask");

		// The participant must be checked first, since the two name checks below call its getters
		// and a null participant would throw a NullPointerException instead of a parameter error.
		assertParameterNotNull("Participant", participant);
		assertParameterNotNull("First Name", participant.getFirstName());
		assertParameterNotNull("Last Name", participant.getLastName());

		
		WorkflowStorageManager.getInstance().updateParticipant(participant, request.getStorageContext(), session);
		TaskResult taskResult = new TaskResult();
		
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<UpdateParticipantTask");
		
		return taskResult;
	}
				
}
