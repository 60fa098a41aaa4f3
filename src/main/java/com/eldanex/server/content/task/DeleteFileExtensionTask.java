/*
 * Deletes file extensions, given as strings at construction, through the ContentStorageManager
 * singleton using the storage context of the request. It then returns a result with code 0. An
 * exception from the storage manager propagates, so no result is produced.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteFileExtensionTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(DeleteFileExtensionTask.class);

    /**
     * Extension strings to remove, held as the caller's own list.
     */
    private  List<String> _extList;

    public DeleteFileExtensionTask(List<String> extList)
    {
    	_extList = extList;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>DeleteFileExtensionTask");
		ContentStorageManager.getInstance().deleteFileExtension(_extList,taskRequest.getStorageContext());
		TaskResult taskResult = new TaskResult();
		// Code 0 is set only after deleteFileExtension has returned normally.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<DeleteFileExtensionTask");
		return taskResult;
	}

}
