/*
 * Returns every file extension known to the content storage for the request's storage context, as
 * a map keyed by string; the task takes no parameters, so there is nothing to validate.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.FileExtension;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllFileExtensionsTask extends TeamsTask<Map<String, FileExtension>> {
	private static final Log log = LogFactory.getLog(RetrieveAllFileExtensionsTask.class);
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// nothing to validate
	}

	@Override
	protected TaskResult<Map<String, FileExtension>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveAllFileExtensionsTask");
		// The map comes straight from the content storage manager singleton for the request's
		// storage context and is returned as the result object unchanged.
		Map<String, FileExtension> fileExtensions = ContentStorageManager.getInstance().retrieveAllFileExtensions(request.getStorageContext());
		TaskResult<Map<String, FileExtension>> taskResult = new TaskResult<Map<String, FileExtension>>();
		taskResult.setResultObject(fileExtensions);
		// A result code of 0 is set explicitly on the result details, as the MIME type task also
		// does.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<RetrieveAllFileExtensionsTask");
		return taskResult;
	}

}
