/*
 * Answers whether one identifier lies below another in a nested tree. Both ids are translated to
 * original ids, and the link-matrix rows whose child is either id are loaded. The answer is true
 * if some row for the parent and some row for the child share a tree descriptor and
 * NestedTreeUtils.isDescendant accepts their data. validateRequestAndParameters requires both ids
 * to be non-null.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether specified asset is a descendant of another.
 * 
 */
public class IsDescendantTask extends TeamsTask<Boolean>
{
    private TeamsIdentifier                  parent;
    private TeamsIdentifier                  child;

    public IsDescendantTask(TeamsIdentifier parent, TeamsIdentifier child)
    {
        this.parent = parent;
        this.child = child;
    }

    @SuppressWarnings("boxing")
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        NestedTreeUtils.UoiList uois = new NestedTreeUtils.UoiList();
        uois.add(parent);
        uois.add(child);
        boolean result = false;

        NestedTreeUtils.OriginalUoiList oUois = new TranslateUoisTask.UoiToOriginal(
                uois, ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
        // Exactly two translated ids are needed; any other size, such as when an id could not be
        // translated, leaves the answer false without touching storage.
        if (oUois.size() == 2)
        {
            StorageContext context = request.getStorageContext();

            List<LinkMatrixEntity> linksForChildIds = LinkMatrixStorageManager.getInstance()
                    .getLinksForChildIds(oUois, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS,
                            session, context);

            // Capacity assumes the rows split roughly evenly between the two ids.
            List<LinkMatrix> parents = new ArrayList<LinkMatrix>(linksForChildIds.size() / 2);
            List<LinkMatrix> children = new ArrayList<LinkMatrix>(linksForChildIds.size() / 2);

            for (LinkMatrixEntity e : linksForChildIds)
            {
                // Rows are sorted by their child id, so parents holds every placement of the
                // parent node and children every placement of the child node.
                TeamsIdentifier matrixId = e.getNode().getChildId();

                // Both tests run independently, so a row lands in both lists when both ids
                // translate to the same original id.
                if (oUois.getOriginalId(parent.getTeamsId()).equals(matrixId))
                {
                    parents.add(e.getNode());
                }
                if (oUois.getOriginalId(child.getTeamsId()).equals(matrixId))
                {
                    children.add(e.getNode());
                }
            }

            // Every pairing is tried because a node can appear in several trees, and data is only
            // comparable within one tree descriptor. The labelled break leaves result true at the
            // first match; otherwise result ends false, either from the last comparison or from
            // its initial value when a list is empty.
            parentLoop: for (LinkMatrix pr : parents)
            {
                for (LinkMatrix ch : children)
                {
                    result = pr.getTreeDescriptor().equals(ch.getTreeDescriptor())
                            && NestedTreeUtils.isDescendant(pr.getData(), ch.getData());

                    if (result)
                    {
                        break parentLoop;
                    }
                }
            }
        }
        else
        {
            result = false;
        }

        return ContainerUtils.createTaskResult(result);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("Parent id", parent);
        super.assertParameterNotNull("Child id", child);
    }
}
