/*
 * Stores a list of MIME types, given at construction, through the ContentStorageManager singleton
 * using the storage context of the request. It then returns a result with code 0. An exception
 * from storage propagates, and no result is returned.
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

/**
 * Task to create mime type SPI (a.k.a SUPPORTED MIME Type)
 */
public class CreateMimeTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(CreateMimeTypeTask.class);

    /**
     * The caller's list itself, kept from the constructor and passed unchanged to the storage
     * manager.
     */
    private  List<MimeType> _mimeList;

    public CreateMimeTypeTask(List<MimeType> mimeList)
    {
    	_mimeList = mimeList;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>CreateMimeTypeTask");
		ContentStorageManager.getInstance().createMimeType(_mimeList,taskRequest.getStorageContext());
		TaskResult taskResult = new TaskResult();
		// Code 0 is reached only once createMimeType has returned without throwing.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<CreateMimeTypeTask");
		return taskResult;
	}

}
