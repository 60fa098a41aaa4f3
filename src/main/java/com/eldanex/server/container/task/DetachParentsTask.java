package com.eldanex.server.container.task;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles the detach parents operation by calling the remove children operation
 * 
 *
 */
public class DetachParentsTask extends TeamsTask<List<TeamsIdentifier>>
{
	private static final Log log = LogFactory.getLog(DetachParentsTask.class);
	private TeamsIdentifier objectId;
	private NestedTreeUtils.UoiList parents;
	private SelectionContext selectionContext;

    /**
     * Constructor for the Detach Parents class
     * @param parents - Ids of the parents to detach from
     * @param objectId - Id of the child asset or container
     */
    public DetachParentsTask(NestedTreeUtils.UoiList parents, TeamsIdentifier objectId)
    {
        this.parents = parents;
        this.objectId = objectId;        
    }
    
    /**
     * Constructor for the Detach Parents class
     * @param parents - Ids of the parents to detach from
     * @param objectId - Id of the child asset or container
     * @param isMoveOperation - specifies whether it is move operation or not; currently unused
     */
    DetachParentsTask(NestedTreeUtils.UoiList parents, TeamsIdentifier objectId, boolean isMoveOperation)
    {
        // The move flag is accepted but not stored, so this constructor behaves the same as the
        // two-argument one.
        this.parents = parents;
        this.objectId = objectId;        
    }

    /**
     * Constructor for the Detach Parents class
     * @param selectionContext - selection context of the assets
     * @param objectId - Id of the child asset or container
     */
    public DetachParentsTask(SelectionContext selectionContext, TeamsIdentifier objectId)
    {
        this.selectionContext = selectionContext;
        this.objectId = objectId;        
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	// The id is dereferenced here before any null check in this method, so validation is
    	// expected to have run first.
    	log.debug(">>detach parents for child :" + this.objectId.asString());
    	List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
    	assetIds.add(objectId);
    	   	
        List<TeamsIdentifier> failedOperationIds =  new ArrayList<TeamsIdentifier>();
        // The parent list is walked here; a task built from a selection context resolves its
        // parent ids from the selection first.
        NestedTreeUtils.UoiList parentIds = (this.parents != null) ? this.parents : getChildIdsBySelection(request, session);
        if (parentIds == null)
            parentIds = new NestedTreeUtils.UoiList(new ArrayList<TeamsIdentifier>());
        for (TeamsIdentifier parentId : parentIds)
        {
        	try
        	{
	            // The one-element list is built once outside the loop and shared by every
	            // per-parent task, so each parent is detached from exactly this child.
	            DetachChildrenTask task = new DetachChildrenTask(new NestedTreeUtils.UoiList(assetIds), parentId);
	            task.execute(request, session);
        	}
        	catch(Exception e)
        	{
        		log.error("Error while Detaching parent " + parentId + "for child " + this.objectId + "\n because: " + e.getMessage());
        		failedOperationIds.add(parentId);
        	}
        }
        
        // return create task result object
       return ContainerUtils.createTaskResult(failedOperationIds);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Current asset/ container Id", this.objectId);
        // Only one of the two inputs is required: when no parent list was given, the selection
        // context must be present instead.
        if (this.parents == null)
        	super.assertParameterNotNull("SelectionContext ", this.selectionContext);
        else
            super.assertListNotEmpty("Child ID list", this.parents);
    }

    protected NestedTreeUtils.UoiList getChildIdsBySelection(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        NestedTreeUtils.UoiList uoiList = null;
        if (this.selectionContext != null)
        {
            SelectionContextTask selectionContextTask = new SelectionContextTask(this.selectionContext);
            List<TeamsIdentifier> childIds = selectionContextTask.execute(request, session).getResultObject();
            // The limit comes from a system setting and defaults to 1000 when unset.
            int bulkOperationLimit = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT", 1000);
            
            if (childIds != null && childIds.size() > 0)
            {
            	/**
            	 * Checking if the number of assets to be removed exceeds the
            	 * bulk operation asset limit system setting, and if so
            	 * throwing BaseTeamsException
            	 */
            	if (childIds.size() > bulkOperationLimit)
                    throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED, 
                    		"The number of assets to be remove to folder " + childIds.size() + " exceeded the bulk opertion limit of " + bulkOperationLimit);
                else
                	uoiList = new NestedTreeUtils.UoiList(childIds);
            }
        }
        // Returns null, not an empty list, when there is no selection context or the selection
        // resolves to no ids, so callers must check for null.
        return uoiList;
    }
}
