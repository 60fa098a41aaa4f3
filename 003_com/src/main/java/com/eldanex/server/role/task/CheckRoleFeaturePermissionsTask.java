/*
 * Decides whether one role holds every feature in a list, returning a Boolean task result. The
 * caller must either be asking about their own role or be a system administrator. The admin-access
 * role id always yields true and the no-access id always yields false, without touching storage.
 * Any other role is checked against its stored feature-role mappings.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Task to check to see if the role has permission to execute the feature.
 * 
 */
public class CheckRoleFeaturePermissionsTask extends TeamsTask<Boolean>{
	private Long roleId;
	private List<Feature> features;

	public CheckRoleFeaturePermissionsTask(Long roleId, List<Feature> features){
		this.roleId = roleId;
		this.features = features;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The ids are compared as Long values, so roleId must equal the session's role id exactly;
		// otherwise only a system administrator gets past this check.
		if(!roleId.equals(session.getUserRoleId().asLong()) && !session.isSystemAdministrator()){
    		throw new BaseTeamsException("message.error.security.user.group.no.edit.access", "User does not have permission to " +
    				"retrieve other user permissions: "+session.getLoginName());    		
    	}
		
		// Starts true, so an empty features list yields true for an ordinary role because no
		// requested feature is missing.
		boolean result = true;
		if(Role.ADMIN_ACCESS_ID.equals(new RoleIdentifier(roleId))){
			result = true;
		}else if(Role.NO_ACCESS_ID.equals(new RoleIdentifier(roleId))){
			result = false;
		}else{
			StorageContext context = request.getStorageContext();
			FETRoleMappingStorageManager smFetRole = FETRoleMappingStorageManager.getInstance();
			List<FETRoleMapping> mappings = smFetRole.getMappingsForRole(context, roleId);
			// Putting the mapped feature ids in a set makes each lookup below constant time, and
			// duplicate mappings collapse into one entry.
			Set<TeamsIdentifier> featureIdsSet = new HashSet<TeamsIdentifier>(mappings.size());
			for(FETRoleMapping m : mappings){
				featureIdsSet.add(m.getFetId());
			}
			
			// Stops at the first feature whose id is not mapped. For example, mappings {1,2} and
			// features [1,3] give false once 3 is checked.
			for(Feature f : features){
				if(!featureIdsSet.contains(f.getId())){
					result = false;
					break;
				}
			}
		}
		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both must be non-null, because executeTask dereferences roleId and iterates features
		// with no null checks of its own.
		super.assertParameterNotNull("roleId", roleId);
		super.assertParameterNotNull("features", features);
	}

}
