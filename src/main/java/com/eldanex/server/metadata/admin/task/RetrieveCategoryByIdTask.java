/*
 * Returns one metadata category by id, trying the work-in-progress file first and otherwise the
 * category map loaded from storage. Unless forceLoadFromDB is set, RetrieveCategoryByIdWIPTask
 * runs and any non-null TaskResult it gives is returned as is. In the storage branch the category
 * is found in the map from retrieveAllCategoriesWithoutFields, and a deep clone of it is returned.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCategoryByIdTask extends TeamsTask<MetadataCategory> {

	private static final Log log = LogFactory.getLog(RetrieveCategoryByIdTask.class);
	private TeamsIdentifier _categoryId = null;
	/**
	 * False unless the two-argument constructor sets it; true skips the work-in-progress file.
	 */
	private boolean _forceLoadFromDB = false;
	
	public RetrieveCategoryByIdTask(TeamsIdentifier categoryId, boolean forceLoadFromDB) {
		_categoryId = categoryId;
		_forceLoadFromDB = forceLoadFromDB;
	}

	public RetrieveCategoryByIdTask(TeamsIdentifier categoryId) {
		_categoryId = categoryId;
	}


	@Override
	protected TaskResult<MetadataCategory> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<MetadataCategory> result = new TaskResult<MetadataCategory>();
		
		boolean loadedWip = false;
		MetadataCategory category = null;
		if (!_forceLoadFromDB)
		{
			RetrieveCategoryByIdWIPTask wipTask = new RetrieveCategoryByIdWIPTask(_categoryId);
			TaskResult<MetadataCategory> wipTaskResult = wipTask.execute(request, session);
			// A non-null result wins even if it holds no category, so an id missing from the file
			// is not looked up in storage.
			if (wipTaskResult != null)
			{
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		log.debug("RetrieveCategoryByIdTask..." + "_categoryId " + _categoryId + " _forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);

		if (!loadedWip)
		{		
			// The raw Map is read with _categoryId as the key, so a hit depends on
			// TeamsIdentifier's equals and hashCode matching the stored keys.
			Map allCategories = MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(request.getStorageContext());
			
			// An id missing from the map gives null here, and the result then holds no category.
			MetadataCategoryEntity categoryEntity = (MetadataCategoryEntity) allCategories.get(_categoryId);
			if (categoryEntity != null)
			{
				category = categoryEntity.getCategory();

				// The clone, not the category held in the storage map, is what the caller
				// receives.
				MetadataCategory clone = MetadataUtils.createDeepClone(category);
				result.setResultObject(clone);
			}
		}		
		
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

}
