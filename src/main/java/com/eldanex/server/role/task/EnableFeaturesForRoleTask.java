/*
 * Adds links between one role and a list of features, for system administrators only. The feature
 * ids the role already maps to are gathered into a set, and a new mapping is built only for each
 * requested feature not in that set. Those new mappings are then saved in one call. The admin and
 * no-access roles are left unchanged, and the task still returns TRUE for them.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.role.Role;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETRoleMapping;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Associate features to role.
 * 
 */
public class EnableFeaturesForRoleTask extends TeamsTask<Boolean>{
	private Long roleId;
	private List<Feature> features;

	public EnableFeaturesForRoleTask(Long roleId, List<Feature> features){
		this.roleId = roleId;
		this.features = features;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		if(!session.isSystemAdministrator()){
    		throw new BaseTeamsException("message.error.security.user.group.no.edit.access", "User does not have permission to " +
    				"change features: "+session.getLoginName());    		
    	}
		
		// A match on either protected role skips storage entirely.
		if(Role.ADMIN_ACCESS_ID.equals(new RoleIdentifier(roleId)) || Role.NO_ACCESS_ID.equals(new RoleIdentifier(roleId))){
			//admin and no-access roles have fixed permissions; their mappings are left unchanged
		}else{
			StorageContext context = request.getStorageContext();
			FETRoleMappingStorageManager smFETRole = FETRoleMappingStorageManager.getInstance();
			
			List<FETRoleMapping> mappings = smFETRole.getMappingsForRole(context, roleId);
			// The set is sized by the request but filled from the existing mappings, so it holds
			// the ids already linked to the role.
			Set<TeamsIdentifier> featureIdsSet = new HashSet<TeamsIdentifier>(features.size());
			for(FETRoleMapping m : mappings){
				featureIdsSet.add(m.getFetId());
			}
			List<FETRoleMapping> newMappings = new ArrayList<FETRoleMapping>();
			// Example: the role already maps A and the request is A and B; only a B mapping is
			// built. The set is not updated inside this loop, so a feature listed twice in the
			// request that is not yet mapped produces two new mappings.
			for(Feature f : features){
				if(!featureIdsSet.contains(f.getId())){
					FETRoleMapping next = new FETRoleMapping();
					next.setRoleId(roleId);
					next.setFetId(f.getId());
					newMappings.add(next);
				}
			}
			// saveNew is called even when newMappings is empty.
			smFETRole.saveNew(newMappings, context);
		}
		
		
		return ContainerUtils.createTaskResult(Boolean.TRUE);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("roleId", roleId);
		super.assertParameterNotNull("features", features);
	}

}
