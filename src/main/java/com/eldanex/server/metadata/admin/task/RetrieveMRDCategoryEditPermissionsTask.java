package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CategoryEditPermission;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.CategoryEditPermissionEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveMRDCategoryEditPermissionsTask was designed to retrieve the category edit
 * permissions from the persisted domain category model
 */
public class RetrieveMRDCategoryEditPermissionsTask extends TeamsTask<CategoryEditPermission[]> {
	private static final Log log = LogFactory.getLog( RetrieveMRDCategoryEditPermissionsTask.class );

	/**
	 * Retrieves the category edit permissions from the database for the domain category model
	 */
	@Override
	protected TaskResult<CategoryEditPermission[]> executeTask(TaskRequest aRequest,
			                                                   SecuritySession aSession)
			                                            throws BaseTeamsException {
		 log.trace( ">>executeTask()" );

		 TaskResult<CategoryEditPermission[]> result = new TaskResult<CategoryEditPermission[]>();
		 //get the category edit permission entities
		 List<CategoryEditPermissionEntity> categoryEditPermissionEntities = MetadataEntityStorageManager.getInstance().retrieveCategorydEditPermissions(aRequest.getStorageContext());

		 // A null or empty list leaves the result object unset, so callers get null rather than an
		 // empty array.
		 if(!(categoryEditPermissionEntities == null || categoryEditPermissionEntities.size()<=0)){
			 //the permission array will be of length of the category edit permission entities
			 CategoryEditPermission[] categoryEditPermissions = new CategoryEditPermission[categoryEditPermissionEntities.size()];
			 //create the permission array
			int i =0;
			for (CategoryEditPermissionEntity categoryEditPermissionEntity : categoryEditPermissionEntities) {
				// Each slot holds what the entity returns, which may be null if an entity carries
				// no permission.
				categoryEditPermissions[i++] = categoryEditPermissionEntity.getCategoryEditPermission();
			}
			//set the permission array to the task result
			result.setResultObject(categoryEditPermissions);
		 }

		 log.trace( "<<executeTask()" );
		 return result;
	}

	/**
	 * validate request is a do nothing method
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
