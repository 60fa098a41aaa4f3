/*
 * Saves a list of file extensions through the content storage manager, using the storage context
 * carried by the task request. It reports result code 0 when the save returns without an
 * exception.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.FileExtension;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateFileExtensionTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(UpdateFileExtensionTask.class);
	
	/**
	 * Set once by the constructor and read only by executeTask.
	 */
	private List<FileExtension> _fileExtList;

	
	public UpdateFileExtensionTask(List<FileExtension> fileExtList)
	{
		super();
		_fileExtList = fileExtList;
	}


	/**
	 * No checks are made here, so the list goes to the storage manager as given, including null or
	 * empty.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	    log.debug(">>>UpdateFileExtensionTask");
		ContentStorageManager.getInstance().updateFileExtension(_fileExtList, request.getStorageContext());
		TaskResult taskResult =new TaskResult();
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<UpdateFileExtensionTask");
		return taskResult;
	}

}
