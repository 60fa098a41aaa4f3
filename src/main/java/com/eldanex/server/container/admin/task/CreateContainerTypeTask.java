/*
 * Stores a new container type together with its allowed user groups. runTask first normalizes the
 * caller's ContainerType in place: a blank id or name becomes null, a missing id is filled from
 * the storage manager's generator, and the name is trimmed. Only then is the ContainerTypeEntity
 * built and persisted, so storage sees the normalized values. User-group links are saved
 * afterwards, keyed by the final id.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.entity.ContainerTypeUserGroupEntity;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateContainerTypeTask extends SysadminOnlyTask<ContainerType>
{
    private ContainerType _containerType;
    private final static  Log log = LogFactory.getLog(CreateContainerTypeTask.class);

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<ContainerType> runTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	log.trace(">>executeTask()");

    	ContainerTypeEntity nuEntity = null;
    	
    	// An id whose string form is blank is treated as absent, so the following steps generate a
    	// real one.
    	if(_containerType.getId()!=null && StringUtils.isBlank(_containerType.getId().toString()))
    	{
    		_containerType.setId(null);
    	}
    	 
    	// A whitespace-only name such as "   " becomes null here rather than an empty string after
    	// trimming.
    	if(_containerType.getName()!=null && StringUtils.isBlank(_containerType.getName().toString()))
    	{
    		_containerType.setName(null);
    	}
        
		// Runs after the blank-id reset, so a null id and a blank id both end up with a generated
		// id.
		if(_containerType.getId()==null)
		{
			_containerType.setId(ContainerTypeStorageManager.getInstance().generateContainerTypeId(request.getStorageContext()));
		}
		
		//Trimming and saving the container type name
		String containerTypeName = _containerType.getName() != null ? _containerType.getName().trim() : _containerType.getName();
		// Example: "  Folder " is stored as "Folder", while a null name stays null.
		_containerType.setName(containerTypeName);
		
    	nuEntity = new ContainerTypeEntity(_containerType);
        ContainerTypeStorageManager.getInstance().persist(nuEntity, request.getStorageContext());

        /******************** Associating the type with allowable user groups started *************/
		
        List<TeamsNumberIdentifier> allowableUserGroups = _containerType.getAllowableUserGroups();
        // A null or empty list saves no user-group entities.
        if (allowableUserGroups != null && allowableUserGroups.size() > 0)
        {
			List<ContainerTypeUserGroupEntity> entities = new ArrayList<ContainerTypeUserGroupEntity>(allowableUserGroups.size());
			TeamsIdentifier containerTypeId = _containerType.getId();
			for (TeamsNumberIdentifier userGroupId : allowableUserGroups)
			{
				// One entity per group, each pairing the final type id with the group's number id;
				// the list is sized to the group count up front.
				entities.add(new ContainerTypeUserGroupEntity(containerTypeId, userGroupId.getTeamsNumberId()));
			}
			
			ContainerTypeStorageManager.getInstance().saveContainerTypeUserGroupEntities(entities, request.getStorageContext());
		}
        
        /******************** Associating the type with allowable user groups ended ****************/
		
        
		log.trace("<<executeTask()");
		 
        // The result is taken from the persisted entity, not directly from the argument.
        return ContainerUtils.createTaskResult(nuEntity.getContainerType());
    }
    

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	super.assertParameterNotNull("Container Type", _containerType);
        // The metadata model id is the only field required; the null check on the type must come
        // first because this line reads from the type.
        super.assertParameterNotNull("Container Type Model Id", _containerType.getMetadataModelId());
    }

    public CreateContainerTypeTask(ContainerType type)
    {
        _containerType = type;
    }
}
