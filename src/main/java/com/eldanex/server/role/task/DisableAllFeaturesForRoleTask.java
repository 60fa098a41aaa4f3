/*
 * Removes every feature mapping of one role, but only for a session that belongs to a system
 * administrator; any other caller gets a BaseTeamsException before storage is touched. Unlike the
 * task that disables selected features, this one makes no exception for the admin or no-access
 * role.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.storage.StorageContext;

/**
 * Disable all features of the role.
 * 
 */
public class DisableAllFeaturesForRoleTask extends TeamsTask<Boolean>{

	/**
	 * The role whose feature mappings are all removed.
	 */
	private Long roleId;
	public DisableAllFeaturesForRoleTask(Long roleId){
		this.roleId = roleId;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		// The permission check runs first, so a non-admin caller fails before anything is deleted,
		// and the error text includes that caller's login name.
		if(!session.isSystemAdministrator()){
    		throw new BaseTeamsException("message.error.security.user.group.no.edit.access", "User does not have permission to " +
    				"change features: "+session.getLoginName());    		
    	}
		
		StorageContext context = request.getStorageContext();
		FETRoleMappingStorageManager smFETRole = FETRoleMappingStorageManager.getInstance();
		smFETRole.deleteMappingsForRole(context, roleId);
		
		// TRUE whenever no exception was thrown; it does not say how many mappings were removed.
		return ContainerUtils.createTaskResult(Boolean.TRUE);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only nullness is checked here, not whether a role with this id exists.
		super.assertParameterNotNull("roleId", roleId);
	}

}
