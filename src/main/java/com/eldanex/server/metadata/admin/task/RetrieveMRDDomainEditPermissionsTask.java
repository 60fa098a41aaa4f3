package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.DomainEditPermissionEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveMRDDomainEditPermissionsTask was designed to retrieve the domain edit
 * permissions and return them as an array of teams classes
 */
public class RetrieveMRDDomainEditPermissionsTask extends TeamsTask<DomainEditPermission[]> {
	private static final Log log = LogFactory.getLog( RetrieveMRDDomainEditPermissionsTask.class );

	/**
	 * Retrieves the domain edit permissions for a metadata domain from
	 * the database
	 */
	@Override
	protected TaskResult<DomainEditPermission[]> executeTask(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
		log.trace( ">>executeTask()" );

		TaskResult<DomainEditPermission[]> result = new TaskResult<DomainEditPermission[]>();
		//retrieve the domain edit permission entitites
		List<DomainEditPermissionEntity> domainEditPermissionEntities = MetadataEntityStorageManager.getInstance().retrieveDomainEditPermissions(aRequest.getStorageContext());

		// A null or empty list leaves the result object unset, so callers receive null instead of
		// a zero length array.
		if(!(domainEditPermissionEntities == null || domainEditPermissionEntities.size()<=0)){
			//create an array of domain edit permissions that has the size of the entities retrieved
			DomainEditPermission[] domainEditPermissions = new DomainEditPermission[domainEditPermissionEntities.size()];
			//populate the domain edit permissions
			int i =0;
			for (DomainEditPermissionEntity domainEditPermissionEntity : domainEditPermissionEntities) {
				domainEditPermissions[i++] = domainEditPermissionEntity.getDomainEditPermission();
			}
			//set the domain edit perms in the task result and return the result
			result.setResultObject(domainEditPermissions);
		}

		log.trace( "<<executeTask()" );
		return result;
	}

	/**
	 * validate request is a do nothing method.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
