/*
 * Reports whether the managed directory tied to one process instance can be downloaded, returning
 * a Boolean task result. The process id is fixed when the task is constructed, and validation
 * rejects a null id. The lookup goes through the storage manager's singleton, using the request's
 * storage context and the caller's session, and the directory's own downloadable flag becomes the
 * result.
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

public class IsManagedDirectoryDownloadableTask extends TeamsTask<Object>
{

	/**
	 * Process instance whose directory is checked; assigned only in the constructor.
	 */
	private ProcessInstanceId _instanceId;

	/**
	 * Constructor
	 */
	public IsManagedDirectoryDownloadableTask(ProcessInstanceId processId)
	{
		this._instanceId = processId;
	}

	/**
	 * Executes the task
	 */
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// The lookup is scoped to the request's storage context and carries the caller's session.
		ManagedDirectory md = ManagedDirectoryEntityStorageManager.getInstance()
				.retrieveManagedDirectoryByProcessId(_instanceId, request.getStorageContext(),
						session);

		TaskResult<Boolean> result = new TaskResult<>();

		//If the ManagedDirectory is null, then the process instance doesn't exist, so it is reported as not downloadable
		if (md == null)
		{
			result.setResultObject(false);
		} else
		{
			// A found directory decides for itself, so the result is exactly its downloadable
			// flag.
			result.setResultObject(md.isDownloadable());
		}
		return result;

	}

	/**
	 * Validates the request parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("A process instance must be supplied.", _instanceId);
	}

}
