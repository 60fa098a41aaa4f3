/*
 * Returns the ids of every descendant under a container as uois, optionally limited by child type.
 * A root identifier is used as is, while any other id is first translated to its original id with
 * no filter, and an unknown container raises an error. The descendants are read by original id and
 * translated back through the PERMISSION_VIEW filter before being returned.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllDescendantsTask extends TeamsTask<List<TeamsIdentifier>>
{
	private final static Log log = LogFactory.getLog(GetAllDescendantsTask.class);
	
	private TeamsIdentifier _parentContainerId;
	/**
	 * Stays at assets and containers when the one-argument constructor is used.
	 */
	private ChildType childType = ChildType.ASSETS_AND_CONTAINERS;
	
	public GetAllDescendantsTask(TeamsIdentifier parentConatinerId)
	{
		this._parentContainerId = parentConatinerId;
	}

	public GetAllDescendantsTask(TeamsIdentifier parentConatinerId, ChildType childType)
	{
		this._parentContainerId = parentConatinerId;
		this.childType = childType;
	}

	

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
	{
        super.assertParameterNotNull("Parent container id ", this._parentContainerId);
    }
    
	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
    	log.trace(">>GetAllDescendantsTask()");
        TeamsIdentifier parentContainerId = null;
        // Root identifiers skip translation and go straight to the storage query.
        if(this._parentContainerId instanceof RootIdentifier)
        {
        	parentContainerId = this._parentContainerId;
        }else
        {
        	UoiList uoiList = new UoiList(this._parentContainerId.asTeamsIdList());
        	TranslateUoisTask.UoiToOriginal task = new TranslateUoisTask.UoiToOriginal(uoiList, ChildFilter.NONE);
        	OriginalUoiList originalList = (OriginalUoiList)task.execute(request, session).getResultObject();
        	if(originalList.isEmpty())
        	{
        		throw new BaseTeamsException("message.error.container.container-does-not-exist"
        				, "Container not found");
        	}
        	// When translation yields several original ids, only the first is used.
        	parentContainerId = originalList.get(0);
        	
        }
        List<TeamsIdentifier> descendentIds = LinkMatrixStorageManager.getInstance() .getAllDescendantIdsForParent(parentContainerId, this.childType, request.getStorageContext(), session);
        // This translation applies PERMISSION_VIEW, unlike the unfiltered lookup of the parent
        // above.
        UoiList uoiList = (UoiList)new TranslateUoisTask.OriginalToUoi(new OriginalUoiList(descendentIds),ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();
        TaskResult<List<TeamsIdentifier>> resultIds = new TaskResult<List<TeamsIdentifier>>();
        resultIds.setResultObject(uoiList );
        log.trace("<<GetAllDescendantsTask()");
        return resultIds;
    }
	
	
	
}
