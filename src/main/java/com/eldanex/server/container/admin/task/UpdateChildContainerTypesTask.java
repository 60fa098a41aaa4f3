/*
 * Replaces the set of child container types linked to a parent container type. Ids are compared as
 * strings: links to children no longer listed are deleted, links to new children are created, and
 * children in both lists are left alone. The parent id and the child list come from the
 * constructor, and only the parent id is validated as non-null.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.entity.ContainmentLinkTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateChildContainerTypesTask extends SysadminOnlyTask<Boolean>{
	
	private TeamsIdentifier _parentId;
	
	/**
	 * A null or empty list means no children should remain, so every existing link is deleted.
	 */
	private List<TeamsIdentifier> _childIds;

	private static Log log = LogFactory.getLog(UpdateChildContainerTypesTask.class);
	
	
	/**
	 * Updates the child container types of the parent container type: links to
	 * children no longer listed are deleted and links to new children are added.
	 */
	@Override
	protected TaskResult<Boolean> runTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		// Loading the parent supplies its current child types, which are the baseline for the
		// comparison.
		ContainerType _parent = 
				new GetContainerTypeTask(_parentId.asString())
									.execute(request, session).getResultObject();
		List<TeamsIdentifier> exitingChildren = _parent.getChildTypes();
		List<String> existingChildIdList = new ArrayList<String>();
		List<String> updatingChildIdList = new ArrayList<String>();
		
		// A null or empty child list on the parent counts as no existing children.
		if (exitingChildren != null && exitingChildren.size() > 0) {			
			for(TeamsIdentifier childTeamId: exitingChildren){
				existingChildIdList.add(childTeamId.toString());
			}
		}
		
		if (_childIds != null && _childIds.size() > 0) {
			for(TeamsIdentifier childTeamId: _childIds){
				updatingChildIdList.add(childTeamId.toString());
			}
		}
		
		//old = {2}, new = {1,2,4}
		Collection<String> existingChildIds = existingChildIdList;
		Collection<String> updatingChildIds = updatingChildIdList;
		// Copying into sets removes duplicate ids. For example, old = {2,3} and new = {2,2} leave
		// delete = {3} and add = {}.
		Collection<String> newIdsToBeUpdated = new HashSet<String>(updatingChildIds); //{1,2,4}
		Collection<String> oldIdsToBeDeleted = new HashSet<String>(existingChildIds); //{2}
		
		oldIdsToBeDeleted.removeAll(updatingChildIds); //{}
		newIdsToBeUpdated.removeAll(existingChildIds); //{1,4}
		
		// part 1 - delete old association
		ContainmentLinkTypeStorageManager instance = ContainmentLinkTypeStorageManager.getInstance();

		// All links stored for this parent are loaded, and each one whose child id is in the
		// delete set is removed.
		List<ContainmentLinkTypeEntity> childEntities = instance.getEntitiesByParentId(_parentId.asTeamsIdList(), request.getStorageContext());
		
		for ( ContainmentLinkTypeEntity entity : childEntities ) {
			// This match works only if the stored child's toString gives the same string form used
			// to build the id lists above.
			if( oldIdsToBeDeleted.contains(entity.getChild().toString()) ) {
					instance.delete(entity, 
			        		request.getStorageContext());
			}
		}
		
		// part 2 - add new relationship
		
		for (String newId : newIdsToBeUpdated) {
			// The child type is loaded so the in-memory parent and child can be updated after the
			// link is saved.
			ContainerType _child = 
					new GetContainerTypeTask(newId)
										.execute(request, session).getResultObject();
			
			ContainmentLinkTypeEntity childEntity = new ContainmentLinkTypeEntity();
			// Link ids are drawn from the container type id generator.
			TeamsIdentifier teamsId = 
					ContainerTypeStorageManager.getInstance().generateContainerTypeId(request.getStorageContext());
			childEntity.setId(teamsId);
			
			childEntity.setParent(_parentId);
			childEntity.setChild(new TeamsIdentifier(newId));
			
			ContainmentLinkTypeStorageManager.getInstance()
					.persist(childEntity, request.getStorageContext());
			// update the loaded parent and child types with the new link
			_child.getParentTypes().add(_parent.getId());
			// Updates only the loaded objects; the persisted link above is the stored change.
			_parent.getChildTypes().add(_child.getId());
		}
		
		
		
		
		
		// Returns true whenever it finishes; failures come out as exceptions.
		return ContainerUtils.createTaskResult(true);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The child list is not checked, since null is allowed and means no children.
		super.assertParameterNotNull("Parent Container Type Id", _parentId);
	}

	public UpdateChildContainerTypesTask(TeamsIdentifier parentId, List<TeamsIdentifier> childIds) {
		_parentId = parentId;
		_childIds = childIds;
	}




}
