/*
 * Returns the full set of MIME types held by the content storage for the request's storage
 * context; the task needs no parameters, so validation does nothing.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.MimeTypes;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllMimeTypesTask extends TeamsTask<MimeTypes>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMimeTypesTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// nothing to validate
	}

	@Override
	protected TaskResult<MimeTypes> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>RetrieveAllMimeTypesTask");

		// The MimeTypes object comes from the content storage manager singleton and is handed back
		// as the result object without further processing.
		MimeTypes mimeTypes = ContentStorageManager.getInstance().retrieveAllMimeTypes(request.getStorageContext());
		TaskResult<MimeTypes> taskResult = new TaskResult<MimeTypes>();

		taskResult.setResultObject(mimeTypes);
		// Result code 0 is set the same way as in the file-extension task.
		taskResult.getResultDetails().setResultCode(0);
		log.trace("<<<RetrieveAllMimeTypesTask");
		return taskResult;
	}

}
