/*
 * Fetches one MimeType by its name from ContentStorageManager and returns it as the task result
 * with result code 0. The name is fixed at construction and must be non-null by validation.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.MimeType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMimeTypeByNameTask extends
	TeamsTask<MimeType> {
	private static final Log log = LogFactory.getLog(RetrieveMimeTypeByNameTask.class);
	private String mimeTypeName = null;
	public RetrieveMimeTypeByNameTask(String mimeTypeName){
		this.mimeTypeName = mimeTypeName;
	}	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("mimeTypeName", mimeTypeName);
	}
	@Override
	protected TaskResult<MimeType> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{
		log.debug(">>>RetrieveMimeTypeByNameTask");
		// The lookup uses the request's storage context; its return value is passed through as the
		// result object unchanged.
		MimeType mimeType = ContentStorageManager.getInstance().retrieveMimeTypeByName(this.mimeTypeName, request.getStorageContext());
		
		TaskResult<MimeType> taskResult = new TaskResult<MimeType>();
		taskResult.setResultObject(mimeType);
		// Code 0 is set whenever the lookup returns without throwing; a failed lookup propagates
		// as BaseTeamsException.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<RetrieveMimeTypeByNameTask");
		return taskResult;
	}
}
