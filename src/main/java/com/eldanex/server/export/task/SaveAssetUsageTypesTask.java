/*
 * Replaces the stored set of asset usage types with the list passed to setUsageTypes, which must
 * be set before the task runs because validation asserts it is not null. Stored entities whose id
 * matches an incoming type take that type, and stored entities with no match are deleted. Incoming
 * types without an id become new entities. The merged list is then saved, and each saved entity's
 * id is copied onto its usage type to form the result.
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

public class SaveAssetUsageTypesTask extends TeamsTask< List<AssetUsageType> >
{
	
	/** Logger for this class. */
	private static final Log	log	= LogFactory.getLog(SaveAssetUsageTypesTask.class);
	
	/**
	 * Incoming types: a non-null id refers to a stored entity and a null id marks a new one.
	 */
	private List<AssetUsageType> usageTypes;
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("Asset Usage Types", usageTypes);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected TaskResult< List<AssetUsageType> > executeTask(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>SaveAssetUsageTypesTask");
		

		
		List<AssetUsageTypeEntity> existingEntities = AssetUsageDetailsEntityStorageManager.getInstance().getAssetUsageTypes(taskRequest.getStorageContext());	
		List<AssetUsageTypeEntity> deletedEntities = new ArrayList<>();
		//update kept values and collect deleted ones
		if(existingEntities != null && !existingEntities.isEmpty())
		{
			// Example: stored ids 1, 2 and 3, and incoming ids 1 and 3 plus one without an id.
			// Entities 1 and 3 are updated, entity 2 is deleted, and one new entity is added.
			for(AssetUsageTypeEntity oldEntity : existingEntities)
			{
				boolean existing = false;
				for(AssetUsageType newType : this.usageTypes)
				{
					if(oldEntity.getId().equals(newType.getId()))
					{
						existing = true;
						oldEntity.setUsageType(newType);
						break;
					}
				}
				if(!existing)
				{
					deletedEntities.add(oldEntity);
				}
			}
			
			//now delete the deleted
			existingEntities.removeAll(deletedEntities);
			// Unmatched entities are removed from the list before the save, so the save does not
			// write them back after they are deleted.
			AssetUsageDetailsEntityStorageManager.getInstance().deleteAssetUsageTypes(deletedEntities, taskRequest.getStorageContext());
		}
		//now add the new values
		for(AssetUsageType newType : this.usageTypes)
		{
			// Only types with a null id are added; an incoming id that matches no stored entity is
			// neither added nor saved.
			if(newType.getId() == null)
				existingEntities.add(new AssetUsageTypeEntity(newType));
		}
		
		List<AssetUsageTypeEntity> newUsageTypeEntities = AssetUsageDetailsEntityStorageManager.getInstance().saveAssetUsageTypes(existingEntities, taskRequest.getStorageContext());
		List<AssetUsageType> newUsageTypes = new ArrayList<>();
		// Copies the ids that come back from the save onto the usage types, so newly added types
		// carry their ids in the result.
		newUsageTypeEntities.stream().forEach(e -> {e.getUsageType().setId(e.getId()); newUsageTypes.add(e.getUsageType());});
		
		TaskResult< List<AssetUsageType> > taskResult = new TaskResult<>();
		taskResult.setResultObject(newUsageTypes);
		
		log.trace("<<SaveAssetUsageTypesTask");
		return taskResult;
	}

	public List<AssetUsageType> getUsageTypes() 
	{
		return usageTypes;
	}

	public void setUsageTypes(List<AssetUsageType> usageTypes) 
	{
		this.usageTypes = usageTypes;
	}
	

}
