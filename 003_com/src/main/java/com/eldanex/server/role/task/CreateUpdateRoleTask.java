/*
 * Saves a role and replaces its feature set in one pass. A role whose id is already stored is
 * updated and its old feature mappings are deleted; any other role gets a fresh id and is
 * inserted. In both cases one mapping per supplied feature is then saved, so an empty features
 * list leaves the role with no mappings.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Feature;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETRoleMapping;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task to create/modify role and associate system FET + role.
 * Role save associated with FET
 * 
 */
public class CreateUpdateRoleTask extends TeamsTask<Role> {
	
	private Role role;
	private List<Feature> features;
	
	public CreateUpdateRoleTask(Role role, List<Feature> features){
		this.role = role;
		this.features = features;
		
	}

	@Override
	protected TaskResult<Role> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		StorageContext context = request.getStorageContext();
		RoleStorageManager smRoles = RoleStorageManager.getInstance();		
		FETRoleMappingStorageManager fetManager = FETRoleMappingStorageManager.getInstance();
		
		// The whole role table is loaded into a map keyed by id, which decides between the update
		// path and the insert path.
		Map<Long, RoleEntity> exisitingRoles = FETUtils.getExisitingRoles(smRoles, context);
		
		Long roleId = role.getId();
		
		List<RoleEntity> newList = new ArrayList<RoleEntity>();
		// A role with a null id, or with an id that is not in storage, takes the insert path and
		// has its id replaced.
		if(roleId != null && exisitingRoles.containsKey(roleId)){
			RoleEntity entity = exisitingRoles.get(roleId);
			entity.setRole(role);
			smRoles.update(entity, context);
			// Clearing the old mappings before the save at the end makes that save a replacement
			// rather than an addition.
			fetManager.deleteMappingsForRole(context, roleId);
		}else{
			// A new id is one past the highest stored id but never below 10000. A highest id of 42
			// gives 10000; a highest id of 10500 gives 10501.
			long maxId = smRoles.getHighestId(context) + 1;
			if (maxId < 10000){
				maxId = 10000;
			}
			// The id is written into the caller's role object, which is also the returned result
			// and the source of the role id for every mapping.
			role.setId(maxId);
			
			RoleEntity entity = new RoleEntity();
			entity.setRole(role);
			
			newList.add(entity);
			
			smRoles.saveNew(newList, context);
			
		}
		
		// Must run after the id is assigned, because formFETMappingObjects reads role.getId().
		fetManager.saveNew(formFETMappingObjects(), context);
		
		return ContainerUtils.createTaskResult(role);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("role", role);
		super.assertParameterNotNull("features", features);
	}
	
	/**
	 * Builds one unsaved mapping per feature, pairing that feature's id with the role's current
	 * id.
	 */
	private List<FETRoleMapping> formFETMappingObjects(){
		List<FETRoleMapping> listOfMappings = new ArrayList<FETRoleMapping>();
		
		for(Feature fet : features){
			FETRoleMapping mapping = new FETRoleMapping();
			mapping.setFetId(fet.getId());
			mapping.setRoleId(role.getId());
			listOfMappings.add(mapping);
		}
		return listOfMappings;
	}

}
