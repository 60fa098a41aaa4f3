/*
 * Deletes MIME types, given as strings at construction, through the ContentStorageManager
 * singleton using the storage context of the request. It then returns a result with code 0. A
 * failure in the storage manager propagates as an exception, and no result is returned.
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

public class DeleteMimeTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(CreateMimeTypeTask.class);

    /**
     * MIME type names to remove, held as the caller's own list.
     */
    private  List<String> _mimeList;

    public DeleteMimeTypeTask(List<String> mimeList)
    {
    	_mimeList = mimeList;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>DeleteMimeTypeTask");
		ContentStorageManager.getInstance().deleteMimeType(_mimeList,taskRequest.getStorageContext());
		TaskResult taskResult = new TaskResult();
		// Code 0 is set only once deleteMimeType has returned without throwing.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<DeleteMimeTypeTask");
		return taskResult;
	}

}
