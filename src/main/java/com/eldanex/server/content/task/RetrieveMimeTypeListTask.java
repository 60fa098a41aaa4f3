/*
 * Returns every MimeType that ContentStorageManager lists for the request's storage context, as
 * the task result with result code 0. The task takes no inputs, so any instance can run as is.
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

public class RetrieveMimeTypeListTask extends
	TeamsTask<List<MimeType>> {
	private static final Log log = LogFactory.getLog(RetrieveMimeTypeListTask.class);

	/**
	 * No inputs exist, so there is nothing to check and validation always passes.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<List<MimeType>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		log.debug(">>>RetrieveMimeTypeListTask");
		List<MimeType> mimeTypeList = ContentStorageManager.getInstance().
			retrieveMimeTypeList(request.getStorageContext());
		
		TaskResult<List<MimeType>> taskResult = new TaskResult<List<MimeType>>();
		taskResult.setResultObject(mimeTypeList);
		// Code 0 is set whenever the lookup returns without throwing; the list is passed through
		// exactly as returned.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<RetrieveMimeTypeListTask");
		return taskResult;
	}
}
