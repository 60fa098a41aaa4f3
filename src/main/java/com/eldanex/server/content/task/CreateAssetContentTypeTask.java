/*
 * Task that stores a list of asset content types, given at construction, through the
 * ContentTypeStorageManager singleton using the storage context of the request. It then returns a
 * result with code 0. An exception from the storage manager leaves executeTask before any result
 * is built.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.entity.ContentTypeStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateAssetContentTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(CreateAssetContentTypeTask.class);

    /**
     * Set once by the constructor and handed to the storage manager as is. The task holds the
     * caller's list itself, so later changes by the caller are seen here.
     */
    private  List<AssetContentType> _contentTypeList;

    public CreateAssetContentTypeTask(List<AssetContentType> contentTypeList)
    {
    	_contentTypeList = contentTypeList;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>CreateAssetContentTypeTask");
		ContentTypeStorageManager.getInstance().createAssetContentType(_contentTypeList, taskRequest.getStorageContext());
		TaskResult taskResult = new TaskResult();
		// Code 0 is set only after the storage call has returned without throwing.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<CreateAssetContentTypeTask");
		return taskResult;
	}

}
