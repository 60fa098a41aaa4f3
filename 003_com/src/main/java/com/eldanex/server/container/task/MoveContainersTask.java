/*
 * Moves children from one container to another by reusing the insert logic of InsertChildrenTask
 * and then detaching the children from the old parent. executeTask takes child ids from the
 * selection when one is given and rejects a move onto the same container. It finds children
 * already linked under the target, drops them from insertion but keeps them for detaching, inserts
 * the rest, and collects the children the insert accepted. It then runs DetachChildrenTask against
 * the old parent with its metadata update switched on. getIgnoreParents points the inherited
 * insert at the old parent.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to handle move task
 * 
 * 
 */
public class MoveContainersTask extends InsertChildrenTask
{

    private static final Log log = LogFactory.getLog(MoveContainersTask.class);
    // the container to have assets removed

    private TeamsIdentifier  parentContainer;

    /**
     * Constructor
     * 
     * @param parentContainer
     * @param childIds
     * @param newParentContainer
     * @param pos
     */
    public MoveContainersTask(TeamsIdentifier parentContainer, NestedTreeUtils.UoiList childIds,
            TeamsIdentifier newParentContainer, ContainerPosition pos)
    {
        // The MOVE menu action is passed up so the inherited insert runs as a move rather than a
        // plain insert.
        super(childIds, newParentContainer, pos, ContainerConstants.MenuAction.MOVE);
        this.parentContainer = parentContainer;
    }

    /**
     * Constructor
     * 
     * @param parentContainer
     * @param selectionContext
     * @param newParentContainer
     * @param pos
     */
    public MoveContainersTask(TeamsIdentifier parentContainer, SelectionContext selectionContext,
            TeamsIdentifier newParentContainer, ContainerPosition pos)
    {
        super(selectionContext, newParentContainer, pos, ContainerConstants.MenuAction.MOVE);
        this.parentContainer = parentContainer;
    }

    @SuppressWarnings("null")
    @Override
    protected TaskResult<ListOperationResult> executeTask(
            InheritedMDUpdateInitiator<ListOperationResult>.BatchHandler batchMDUpdateHandler,
            TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(" >>>>MoveContainersTask : executeTask");

        // The selection replaces the constructor's child list only when it yields at least one id;
        // otherwise the list given at construction is used.
        NestedTreeUtils.UoiList childIds = getChildIdsBySelection(request, session);
        if (childIds != null && childIds.size() > 0)
        {
            super.setChildIds(childIds);
        }

        // getParentContainerId is the destination here, while parentContainer is the source;
        // validation guarantees the source is non-null.
        if (parentContainer.equalsId(getParentContainerId()))
        {
            throw new BaseTeamsException("message.error.missing.required.data",
                    "For Moving assets existing and new parent can't be same.");
        }

        TeamsIdentifier originalUoiId;
        // Root identifiers are used as they are and are not sent through translation.
        if (getParentContainerId() instanceof RootIdentifier)
        {
            originalUoiId = getParentContainerId();
        }
        else
        {
            // This is null when the target does not translate under the view-permission filter,
            // and the already-present check is then skipped.
            originalUoiId = getOriginalUoiId(request, session, getParentContainerId());
        }

        NestedTreeUtils.UoiList ids = null;
        // children already under the new parent are only detached from the old one
        if (originalUoiId != null)
        {
            // Children are translated to original ids and the storage layer is asked which of them
            // are already linked under the target. Those are converted back to UOI ids and taken
            // out of the insert list. For example, if children A, B and C are moved and B is
            // already under the target, only A and C are inserted, while B is still detached
            // below.
            NestedTreeUtils.OriginalUoiList childrenList = getOriginalUoiIdMap(request, session, getChildIds());
            NestedTreeUtils.OriginalUoiList existingChildren = LinkMatrixStorageManager.getInstance()
                    .getExistingChildsForParent(originalUoiId, childrenList,
                            request.getStorageContext());
            if (existingChildren != null && existingChildren.size() > 0)
            {
                ids = getOriginalUoiId(request, session, existingChildren);
                getChildIds().removeAll(ids);
            }
        }
        ListOperationResult result = null;

        NestedTreeUtils.UoiList children = null;

        // If every child was already under the target, nothing is inserted and result stays null
        // until the empty result is created below.
        if (getChildIds().size() > 0)
        {
            result = super.executeTask(batchMDUpdateHandler, request, session).getResultObject();

            // Only children the insert reported as valid are detached, so rejected children stay
            // under the old parent.
            if (result.getValidChildren().size() > 0)
            {
                children = new NestedTreeUtils.UoiList(result.getValidChildren().size());
                for (ListOperationResult.ValidChild c : result.getValidChildren())
                {
                    children.add(c.getUoiId());
                }
            }
        }

        // Children that were already under the target are detached too, so each one ends up linked
        // only to the new parent.
        if (ids != null)
        {
            if (children == null)
            {
                children = new NestedTreeUtils.UoiList();
            }
            children.addAll(ids);
        }

        DetachChildrenTask task = new DetachChildrenTask(children, parentContainer, true);
        // The detach task is told to perform the metadata update itself, and the inherited flag is
        // cleared right after it runs.
        task.setMDUpdateRequired(true);
        task.execute(request, session);

        isMDUpdateRequired = false;

        if (result == null)
        {
            // When nothing was inserted, an empty ListOperationResult is returned so callers never
            // receive a null result object.
            result = new ListOperationResult();

        }
        log.debug(" <<<<MoveContainersTask : executeTask");

        return ContainerUtils.createTaskResult(result);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("Source container can not be null", parentContainer);
    }

    /**
     * @see com.eldanex.server.container.task.InsertChildrenTask#getIgnoreParents()
     */
    @Override
    public NestedTreeUtils.UoiList getIgnoreParents()
    {
        // This hook wraps the old parent as a one-element list for InsertChildrenTask, and returns
        // null when no source is set.
        return parentContainer == null ? null : new NestedTreeUtils.UoiList(parentContainer.asTeamsIdList());
    }

    /**
     * @see com.eldanex.server.container.task.InsertChildrenTask#getIgnoreTree()
     */
    @Override
    public TeamsIdentifier getIgnoreTree()
    {
        // No tree is excluded for a move.
        return null;
    }

    /**
     * Translates the given UOI ids into their original ids, keeping only viewable ones.
     */
    public NestedTreeUtils.OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session,
            NestedTreeUtils.UoiList children) throws BaseTeamsException
    {

        // The PERMISSION_VIEW filter drops children the session cannot view, so they are never
        // checked against the target.
        return (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(children,
                ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();

    }

    public TeamsIdentifier getOriginalUoiId(TaskRequest request, SecuritySession session,
            TeamsIdentifier parentId) throws BaseTeamsException
    {

        NestedTreeUtils.OriginalUoiList result = (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(
                new NestedTreeUtils.UoiList(parentId.asTeamsIdList()),
                ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();

        // Returns the first translated id, or null when the parent is not viewable or has no
        // original id.
        return result.isEmpty() ? null : (TeamsIdentifier) result.get(0);

    }

    public NestedTreeUtils.UoiList getOriginalUoiId(TaskRequest request, SecuritySession session,
            NestedTreeUtils.OriginalUoiList children) throws BaseTeamsException
    {
        // Converts original ids back to UOI ids under the same view filter, which lets them be
        // removed from and added to UoiLists.
        NestedTreeUtils.UoiList result = (NestedTreeUtils.UoiList) new TranslateUoisTask.OriginalToUoi(children,
                ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();

        return result;

    }
}
