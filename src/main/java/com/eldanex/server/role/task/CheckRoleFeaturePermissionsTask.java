/*
 * Decides whether a role holds every feature in a given list, after checking that the caller asks
 * about its own role or is a system administrator. The admin-access role is granted and the
 * no-access role denied without reading storage; for any other role, its feature mappings become a
 * set of ids and the answer turns false at the first missing feature.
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
 * returns true if the given role has feature permissions for the passed in features, otherwise it returns false
 */
public class CheckRoleFeaturePermissionsTask extends TeamsTask<Boolean>
{
	/**
	 * Must not be null; an empty list yields true for any role other than the no-access role.
	 */
	private List<Feature> features;
	private Long roleId;
	
	public CheckRoleFeaturePermissionsTask(Long roleId,
			List<Feature> features)
	{
		super();
		this.roleId = roleId; 
		this.features =   features;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//users roleId must match requested roleId unless system admin
		if (!roleId.equals(session.getUserRoleId().asLong()) && !session.isSystemAdministrator()) 
			throw new BaseTeamsException("message.error.security.user.group.no.edit.access", "User does not have permission to retrieve other user permissions: " + session.getLoginName()); 

		boolean result = true;
		
		if (Role.ADMIN_ACCESS_ID.equals(new RoleIdentifier(roleId)))
		{
			result = true; 
		}
		else if (Role.NO_ACCESS_ID.equals(new RoleIdentifier(roleId)))
		{
			result = false;
		}
		else
		{
			StorageContext context = request.getStorageContext();
			FETRoleMappingStorageManager smFetRole = FETRoleMappingStorageManager.getInstance();
			List<FETRoleMapping> mappings = smFetRole.getMappingsForRole(context, roleId);
			
			// A hash set makes each lookup constant time and collapses duplicate mappings; for
			// example, mapped ids {3, 5} with requested features {3, 7} give false at 7.
			Set<TeamsIdentifier> featureIdsSet = new HashSet<TeamsIdentifier>(mappings.size());
			for (FETRoleMapping m : mappings)
			{
				featureIdsSet.add(m.getFetId());
			}
			
			
			//every requested feature must be mapped to the role
			for (Feature f : features)
			{
				if (!featureIdsSet.contains(f.getId()))
				{
					result = false;
					break;
				}
			}
		}
				
		
		// A caller without access gets an exception, not a false result.
		return ContainerUtils.createTaskResult(result);
	}

	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("roleId", roleId);
		super.assertParameterNotNull("features", features);
		
	}

}
