/*
 * Decides whether a container of a given type may be created under a parent container or as a
 * root. It collects rule violations as ERROR codes and returns them, but throws BaseTeamsException
 * when the child type, the parent or the parent's type cannot be found. The checks run in order:
 * child type lookup, inactive flag, user-group restriction, then either the root rule or the
 * parent's child-type restriction. All lookups of parents and types go through the DataProvider,
 * so the protected constructor can swap in other data sources.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants.ERROR;
import com.eldanex.container.ContainerType;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.admin.task.GetContainerTypesTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CanCreateContainerTask extends TeamsTask<List<ERROR>> {
	private static final Log log = LogFactory.getLog( CanCreateContainerTask.class );
	
	private Container _container;
	private TeamsIdentifier _parentId;
	private DataProvider _dataProvider;
	
	/**
	 * Uses DefaultDataProvider, which loads parents through AssetEntityStorageManager and types
	 * through GetContainerTypesTask.
	 */
	public CanCreateContainerTask(Container container, TeamsIdentifier parentId) {
		this(container, parentId, new DefaultDataProvider());
	}
	
	protected CanCreateContainerTask(Container container, TeamsIdentifier parentId, DataProvider dataProvider) {
		this._container = container;
		this._parentId = parentId;
		this._dataProvider = dataProvider;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {		
		 super.assertParameterNotNull("Container ", this._container);
		 super.assertParameterNotNull("Parent Container Id", this._parentId);
	}

	@Override
	protected TaskResult<List<ERROR>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>CanCreateContainerTask()");
	    boolean isRoot = false;
	    ContainerEntity parent = null;
	    List<ERROR> errors = new ArrayList<ERROR>();
	    // The child type is resolved first because every later rule reads it. A null type aborts
	    // the task rather than adding an ERROR.
	    ContainerType childType = _dataProvider.getContainerTypeById(_container.getContainerTypeId(), request, session);
	    if (childType == null) {
	    	throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids", "Container type for child container not found");
	    }
	    
	    // Adding INACTIVE does not stop the checks, so the result can hold INACTIVE together with
	    // a later error such as CANT_BE_ROOT.
	    if (childType.isInactive()) {
	    	errors.add(ERROR.INACTIVE);
        }	
	    
	    isRoot = _parentId instanceof RootIdentifier;
	    
	    boolean validContainerType = true;	    	    
	    // System administrators skip the user-group check. For other users, the type counts as
	    // valid only when validateContainerTypeForUser returns a non-null value.
	    if (!session.isSystemAdministrator() && childType.isUserGroupsRestricted()) {
	    	validContainerType = (ContainerTypeStorageManager.getInstance().validateContainerTypeForUser(_container.getContainerTypeId(), session.getUserId().getTeamsId(), request.getStorageContext()) != null);
	    }
	    
	    // When the user-group check fails, only USER_GROUP_CANNOT_CREATE_CONTAINER is added, and
	    // the root and parent rules are not evaluated.
	    if (validContainerType) {
	    	if (isRoot) {
	    		if (!childType.isRoot()) {
	    			errors.add(ERROR.CANT_BE_ROOT); 
	    		}	
	    	} else {
	    		// Any exception from the lookup, including a failed cast to ContainerEntity, is
	    		// logged at debug level and leaves parent null. A failed lookup and an absent
	    		// parent therefore end in the same exception.
	    		try {
	    			parent =  _dataProvider.getParentContainer(request.getStorageContext(), session, _parentId);
	    		} catch(Exception e) {
	    			log.debug("Getting parent container failed", e);
	    		}
			
	    		if (parent == null) {
                    throw new BaseTeamsException("message.error.container.parent-container-not-found", "Parent container not found");
                }
	    			
	    		ContainerType parentType = _dataProvider.getContainerTypeById(parent.getContainer().getContainerTypeId(), request, session);
                if (parentType == null) {
                    throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids", "Container type for parent container not found");
                }
            	log.debug(">> got parent container");
        		
            	// Example: if the parent restricts its children and its child type list is null or
            	// lacks the child's type id, CONTAINER_TYPE_NOT_ALLOWED is added. A parent without
            	// the restriction accepts any child type.
            	if (parentType.isContainerChildrenRestricted()) {
            		if (parentType.getChildTypes() == null || !parentType.getChildTypes().contains( childType.getId() ) ) {
                        errors.add(ERROR.CONTAINER_TYPE_NOT_ALLOWED);
                    }
            	}
	    	}
	    } else {
	    	errors.add(ERROR.USER_GROUP_CANNOT_CREATE_CONTAINER);
	    }
	         	    	
	    log.trace(">>CanCreateContainerTask()");
	    // The collected errors are wrapped by ContainerUtils.createTaskResult. An empty list means
	    // none of these rules blocked creation.
	    return ContainerUtils.createTaskResult(errors);
	}
	
	interface DataProvider {
		ContainerEntity getParentContainer(StorageContext context, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException;
		ContainerType getContainerTypeById(TeamsIdentifier containerTypeId, TaskRequest request, SecuritySession session) throws BaseTeamsException;
	}
	
	private static class DefaultDataProvider implements DataProvider {
		private AssetEntityStorageManager smAsset;
		
		private DefaultDataProvider() {
			smAsset = AssetEntityStorageManager.getInstance();
		}
		
		public ContainerEntity getParentContainer(StorageContext context, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException {
            return (ContainerEntity)smAsset.retrieveAssetById(context, new AssetIdentifier(parentId.getTeamsId()), session);
		}

        @Override
        public ContainerType getContainerTypeById(TeamsIdentifier containerTypeId, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			// Runs GetContainerTypesTask for a single id and picks the entry keyed by the id's
			// string form. A type missing from the returned map yields null, which executeTask
			// turns into an exception.
			List<String> ids = new ArrayList<String>(1);
    		ids.add(containerTypeId.asString());
    		GetContainerTypesTask task = new GetContainerTypesTask(ids);
    		return task.execute(request,session).getResultObject().get(containerTypeId.asString());
        }

	}
	
}
