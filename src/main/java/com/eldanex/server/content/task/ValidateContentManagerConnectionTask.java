/*
 * Checks whether a described content manager can be connected to, and returns the answer as a
 * Boolean result object. validateRequestAndParameters rejects the description when it, or any
 * field it checks, is null. executeTask then hands the description, with the request's storage
 * context, to the content manager entity storage manager, whose answer becomes the result.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

public class ValidateContentManagerConnectionTask extends TeamsTask<Boolean> 
{
	/**
	 * Package-private and set only by the constructor; it may hold null until validation rejects
	 * it.
	 */
	ContentManagerInfo _contentManagerInfo;


	public ValidateContentManagerConnectionTask(ContentManagerInfo contenteManagerInfo)  
	{
		super();
		_contentManagerInfo = contenteManagerInfo;
	}


	/**
	 * Checks run in order and the first null found throws, so only one missing value is reported
	 * per call.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		if (_contentManagerInfo == null) 
		{
			throw new BaseTeamsException("message.error.content.managers.empty.list", "No content manager info specified.");
		}

		if (_contentManagerInfo.getId() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.id", "No id specified for content manager.");
		}

		if (_contentManagerInfo.getName() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.name", "No name specified for content manager.");
		}

		if (_contentManagerInfo.getClassName() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.classname", "No classname specified for content manager.");
		}

		if (_contentManagerInfo.getStorageProvider() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.storage-provider", "No storage provider specified for content manager.");
		}

		// The provider object is checked before its id so that reading the id cannot hit a null
		// provider. Both cases share one message key and differ only in text.
		if (_contentManagerInfo.getStorageProvider().getEntityId() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.storage-provider", "No storage provider id specified for content manager.");
		}

		if (_contentManagerInfo.getStorageType() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.storage-type", "No storage type specified for content manager.");
		}

		// Same order as for the provider: the type object is checked before its id.
		if (_contentManagerInfo.getStorageType().getEntityId() == null) 
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.storage-type", "No storage type id specified for content manager.");
		}
	}


	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		Boolean connectionStatus=new Boolean(false);

		connectionStatus = ContentManagerEntityStorageManager.getInstance().validateContentManagerConnection(_contentManagerInfo, request.getStorageContext());

		TaskResult<Boolean> result = new TaskResult<Boolean>();
		// Only the result object is set here; no result code is set, unlike the update tasks.
		result.setResultObject(connectionStatus);
		return result;
	}

}
