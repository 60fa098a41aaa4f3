/*
 * Fetches the managed directory linked to one process instance and returns it unchanged as the
 * task result. The process id is set at construction, and validation rejects a null id. The lookup
 * uses the storage manager's singleton with the request's storage context and the caller's
 * session.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

public class RetrieveManagedDirectoryByProcessIdTask extends TeamsTask<ManagedDirectory>
{

	/**
	 * Key for the lookup; assigned only in the constructor.
	 */
	private ProcessInstanceId _processInstanceId;

	/**
	 * Constructor
	 */
	public RetrieveManagedDirectoryByProcessIdTask(ProcessInstanceId processInstanceId)
	{
		_processInstanceId = processInstanceId;
	}

	/**
	 * Executes the task
	 */
	@Override
	protected TaskResult<ManagedDirectory> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		ManagedDirectory md = ManagedDirectoryEntityStorageManager.getInstance()
				.retrieveManagedDirectoryByProcessId(_processInstanceId, request.getStorageContext(),
						session);

		TaskResult<ManagedDirectory> result = new TaskResult<>();

		// No null check here, so whatever the lookup yields, null included, reaches the caller as
		// is.
		result.setResultObject(md);
		return result;

	}

	/**
	 * Validates the request parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// Fails with this message when the task was built with a null id.
		super.assertParameterNotNull("A process instance must be supplied.", _processInstanceId);
	}

}
