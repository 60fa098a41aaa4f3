/*
 * Reads every asset usage type entity stored under the request's storage context and returns the
 * usage type each one holds, as a list. There are no parameters, so validation does nothing. The
 * result object is created and given its list before storage is queried. When storage returns null
 * or no entities, the task returns an empty list rather than null.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.AssetUsageType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.entity.AssetUsageDetailsEntityStorageManager;
import com.eldanex.server.export.entity.AssetUsageTypeEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetUsageTypesTask extends TeamsTask< List<AssetUsageType> >
{
	
	/** Logger for this class. */
	private static final Log	log	= LogFactory.getLog(RetrieveAssetUsageTypesTask.class);
	

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException
	{
		// no parameters to validate
	}

	@Override
	@SuppressWarnings("unchecked")
	protected TaskResult< List<AssetUsageType> > executeTask(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>RetrieveAssetUsageTypesTask");
		
		List<AssetUsageType> usageTypes = new ArrayList<>();
		TaskResult< List<AssetUsageType> > taskResult = new TaskResult<>();
		// The list is attached to the result before it is filled; the later adds reach the result
		// through this same reference.
		taskResult.setResultObject(usageTypes);
		
		List<AssetUsageTypeEntity> usageTypeEntities = AssetUsageDetailsEntityStorageManager.getInstance().getAssetUsageTypes(taskRequest.getStorageContext());
		
		if(usageTypeEntities != null && !usageTypeEntities.isEmpty())
		{
			// Entries keep the order in which storage returned the entities.
			usageTypeEntities.stream().forEach(e -> usageTypes.add(e.getUsageType()));
		}
	
		
		log.trace("<<RetrieveAssetUsageTypesTask");
		return taskResult;
	}

}
