/*
 * Saves a list of MIME types through the content storage manager, using the storage context of the
 * task request. It reports result code 0 when the save returns without an exception.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.MimeType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateMimeTypeTask extends TeamsTask 
{
    private static final Log log = LogFactory.getLog(CreateMimeTypeTask.class);
	
	/**
	 * Set once by the constructor and read only by executeTask.
	 */
	private List<MimeType> _mimeList;

	
	public UpdateMimeTypeTask(List<MimeType> mimeList)
	{
		super();
		_mimeList = mimeList;
	}


	/**
	 * No checks are made here, so the list goes to the storage manager as given.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	    log.debug(">>>UpdateMimeTypeTask");
		ContentStorageManager.getInstance().updateMimeType(_mimeList, request.getStorageContext());
		TaskResult taskResult =new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<UpdateMimeTypeTask");
		return taskResult;
	}
}
