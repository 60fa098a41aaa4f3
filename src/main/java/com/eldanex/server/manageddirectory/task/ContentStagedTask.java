package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

/**
 * Marks the content of a managed directory as staged and sends the content staged event.
 */
public class ContentStagedTask extends TeamsTask<Void> {

	TeamsIdentifier _managedDirectoryId;

	
	public ContentStagedTask(TeamsIdentifier managedDirectoryId) {
		this._managedDirectoryId = managedDirectoryId;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Stays null when no id is set, so no event is sent; validation normally rejects a null id
		// before this runs.
		ManagedDirectory managedDirectory = null;
		if (_managedDirectoryId != null) {
			// The update must be stored before the retrieve below, so the event carries the staged
			// state rather than the old one.
			ManagedDirectoryEntityStorageManager.getInstance().updateContentStaged(_managedDirectoryId, session.getUserId(), request.getStorageContext());
			// retrieve the managed directory to get the new update data for sending event
			managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(_managedDirectoryId, session.getUserId(), request.getStorageContext());
		}
		// A retrieve that returns null skips the event without failing the task; suppressed event
		// sending skips it too.
		if(managedDirectory!=null && !request.isEventSendingSuppressed()) {
			// send the content staged event for the managed directory
			ManagedDirectoryEventUtil.sendManagedDirectoryContentStagedEvent(managedDirectory, session);
		}
		return new TaskResult<Void>();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Rejects a missing id before executeTask runs.
		super.assertParameterNotNull("managedDirectoryId", _managedDirectoryId);
	}

}
