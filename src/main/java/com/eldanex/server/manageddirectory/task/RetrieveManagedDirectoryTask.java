/*
 * Looks up one managed directory by its identifier for the session's user and the request's
 * storage context, and wraps it in a task result. StageAssetTask runs this task to resolve its
 * target folder.
 */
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
 * 
 * Retrieves the given managed directory.
 * 
 * 
 */
public class RetrieveManagedDirectoryTask extends TeamsTask<ManagedDirectory> {

	private TeamsIdentifier _managedDirectoryId;


	public RetrieveManagedDirectoryTask(
			TeamsIdentifier managedDirectoryId) {
		_managedDirectoryId = managedDirectoryId;
	}

	@Override
	protected TaskResult<ManagedDirectory> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		ManagedDirectory managedDirectory = null;
		
		
		// Validation is empty, so a null identifier does not fail. It skips the lookup and yields
		// a null result, which callers such as StageAssetTask treat as no directory.
		if(_managedDirectoryId!=null){
			 managedDirectory = ManagedDirectoryEntityStorageManager
			.getInstance().retrieveManagedDirectory(_managedDirectoryId, session.getUserId(), request.getStorageContext());
		}
		
		TaskResult<ManagedDirectory> result = new TaskResult<ManagedDirectory>();
		result.setResultObject(managedDirectory);
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

}
