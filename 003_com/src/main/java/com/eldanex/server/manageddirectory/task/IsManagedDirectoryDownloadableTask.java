package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

/**
 * This protocol task determines whether a ManagedDirectory is allowed
 * to be downloaded. This is a simple task, and only requires the given
 * process ID to determine whether it is downloadable.
 *
 */
public class IsManagedDirectoryDownloadableTask extends TeamsTask<Object>
{
	private ProcessInstanceId _instanceId;
	
	/**
	 * This protocol task determines whether a ManagedDirectory is allowed
	 * to be downloaded. This is a simple task, and only requires the given
	 * process ID to determine whether it is downloadable.
	 * 
	 * @param processId - the ProcessInstanceId of the Managed Directory to query
	 */
	public IsManagedDirectoryDownloadableTask(ProcessInstanceId processId)
	{
		_instanceId = processId;
	}
	
	/**
	 * When no directory matches the process id, the result is false rather than an error.
	 */
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		ManagedDirectory managedDirecty = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByProcessId(_instanceId, request.getStorageContext());
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		if (managedDirecty == null)
		{
			result.setResultObject(false);
		}
		else
		{
			// The spelling managedDirecty is used as it stands.
			result.setResultObject(managedDirecty.isDownloadable());
		}
		
		return result;
	}

	/**
	 * This task only requires a ProcessInstanceId.
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("A process instance must be supplied.",_instanceId);
	}

}
