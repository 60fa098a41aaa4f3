package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

/**
 * This task sets the ContentStaged flag of a ManagedDirectory based on the provided
 * TID or ProcessId. It then retrieves the ManagedDirectory and, unless event sending
 * is suppressed on the request, sends a content staged event.
 */
public class ContentStagedTask extends TeamsTask
{
	/**
	 * Only one of these two ids is ever set, depending on which constructor was used; the other
	 * stays null.
	 */
	TeamsIdentifier _managedDirectoryId;
	ProcessInstanceId _processInstanceId;

	/**
	 * Sets the ContentStaged flag to true based on a ManagedDirectory Id. This should be used when a caller has created 
	 * a ManagedDirectory, retrieved the TeamsIdentifier, and then wrote content to the Directory after creation, and needs to notify the 
	 * system that it has done so.
	 * 
	 * @param managedDirectoryId
	 */
	public ContentStagedTask(TeamsIdentifier managedDirectoryId)
	{
		this._managedDirectoryId = managedDirectoryId; 
	}

	/**
	 * Sets the ContentStaged flag to true based on the provided ProcessId.
	 * 
	 * @param processInstanceId
	 */
	public ContentStagedTask(ProcessInstanceId processInstanceId)
	{
		this._processInstanceId = processInstanceId;
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		ManagedDirectory managedDirectory = null;
		
		// The directory id wins when set. If neither id is set, nothing is updated, no directory
		// is retrieved and no event is sent, yet the task still returns an empty result.
		if (_managedDirectoryId != null)
		{
			// The flag is written before the read-back so that the directory passed to the event
			// reflects the staged state.
			ManagedDirectoryEntityStorageManager.getInstance().updateContentStaged(_managedDirectoryId, request.getStorageContext());
			managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(_managedDirectoryId,request.getStorageContext());
		}
		else if (_processInstanceId != null)
		{
			ManagedDirectoryEntityStorageManager.getInstance().updateContentStagedByProcessId(_processInstanceId, request.getStorageContext());
			managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByProcessId(_processInstanceId, request.getStorageContext());
		}
		
		// A lookup that finds no directory skips the event silently instead of failing.
		if (managedDirectory != null && !request.isEventSendingSuppressed())
		{
			ManagedDirectoryEventUtil.sendManagedDirectoryContentStagedEvent(managedDirectory, session);
		}

		return new TaskResult();
	}


	/**
	 * Left empty, so a task with neither id set passes validation.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

	}

}
