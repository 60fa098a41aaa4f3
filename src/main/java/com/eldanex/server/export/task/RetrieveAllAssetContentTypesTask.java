/*
 * Fetches every asset content type from export-list storage and returns them as a task result. It
 * runs inside the base export-list task flow. No request parameters are needed, and no permission
 * filtering is applied to what storage returns.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportListStorageManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllAssetContentTypesTask extends BaseExportListTask{

	private static final Log log = LogFactory.getLog(RetrieveAllAssetContentTypesTask.class);
	
	/**
	 * Left empty because the task takes no parameters, so there is nothing to check before
	 * execution.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}
	
	@Override
	protected TaskResult<Collection<AssetContentType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");
				
		
		// The storage context of the current request is passed through so that the lookup uses
		// that request's storage.
		Collection<AssetContentType> contentTypes = ExportListStorageManager.getInstance().retrieveAllAssetContentTypes(request.getStorageContext());
		
		
		TaskResult<Collection<AssetContentType>> taskResult = new TaskResult<Collection<AssetContentType>>();
		taskResult.setResultObject(contentTypes);
		
		log.trace("<<<ExecuteTask");
		return taskResult;
	}
	
	

}
