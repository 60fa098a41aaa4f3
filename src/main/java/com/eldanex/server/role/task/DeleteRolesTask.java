package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Delete roles.
 * Task will only delete roles that have 0 users associated with if. 
 * Roles with associated users will be returned.
 */
public class DeleteRolesTask extends TeamsTask<List<Role>> {
	private List<Role> roles;
	
	public DeleteRolesTask(List<Role> roles){
		this.roles = roles;
	}

	@Override
	protected TaskResult<List<Role>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		RoleStorageManager smRoles = RoleStorageManager.getInstance();
		List<Role> err = new ArrayList<Role>();
		List<Long> keys = new ArrayList<Long>(roles.size());
		
		Map<Long, RoleEntity> exisitingRoles = FETUtils.getExisitingRoles(smRoles, context);
		
		for(Role role : roles){
			Long id = role.getId();
			if(exisitingRoles.containsKey(id) && smRoles.getUserCountForRole(id, context) <= 0){
				keys.add(id);
			}else{
				err.add(role);
			}
		}
		
		//If there are no errors, delete all the mappings
		//do not delete the ones where there are users return them if error a user in group
		if(err.size() == 0){
			for(Role role : roles){
				FETRoleMappingStorageManager.getInstance().deleteMappingsForRole(context,role.getId());
			}
			smRoles.deleteByKey(keys, context);	
		}
		return ContainerUtils.createTaskResult(err);
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("roles", roles);
		for(Role role : roles){
			super.assertParameterNotNull("roles", role);
			if(role.getId() == null){
				super.assertParameter("role", true, "role does not have id set");
			}
		}
	}


}
