/*
 * Resolves a parent container to its original id, then collects its descendants from the link
 * matrix. Those descendants are translated back to UOI form, keeping only the ones the session may
 * view, and asset versions are appended to the result when requested. validateRequestAndParameters
 * rejects a null parent id, and executeTask does the lookup. The ChildType given at construction
 * limits which kinds of descendants are fetched. retrieveAllVersions only has an effect when
 * called before the task executes.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllDescendantsTask extends
        TeamsTask<List<TeamsIdentifier>> {
    private static final Log log = LogFactory
            .getLog(GetAllDescendantsTask.class);
    /**
     * The parent as the caller supplied it: a RootIdentifier is used unchanged, and any other id
     * is a UOI that executeTask translates to its original id.
     */
    private TeamsIdentifier _parentContainerId = null;
    /**
     * Defaults to both assets and containers; only the two-argument constructor narrows it.
     */
    private ContainerConstants.ChildType childType = ContainerConstants.ChildType.ASSETS_AND_CONTAINERS;
    /**
     * When true, two things change: an unresolvable parent yields a null result object instead of
     * an exception, and every version of each asset descendant is appended to the result.
     */
    private boolean _allVersions = false;

    public GetAllDescendantsTask(TeamsIdentifier parentConatinerId) {
        _parentContainerId = parentConatinerId;
    }
    
    public GetAllDescendantsTask(TeamsIdentifier parentConatinerId,ContainerConstants.ChildType childType) {
        _parentContainerId = parentConatinerId;
        this.childType = childType;
    }
    
    public void retrieveAllVersions(boolean YesNo) {
        _allVersions = YesNo;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("Parent container id ",
                _parentContainerId);
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>GetAllDescendantsTask()");
        TaskResult<List<TeamsIdentifier>> resultIds = new TaskResult<List<TeamsIdentifier>>();
        TeamsIdentifier parentContainerId = null;
        // Root identifiers skip translation; every other id goes through UoiToOriginal with no
        // child filter, and only the first translated id becomes the parent.
        if (_parentContainerId instanceof RootIdentifier) {
            parentContainerId =  _parentContainerId;
        } else {
            NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(
                    new NestedTreeUtils.UoiList(_parentContainerId.asTeamsIdList()),
                    ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
            // An empty translation means the parent cannot be resolved.
            if (originalList.isEmpty()) {
                if (_allVersions) {
                    resultIds.setResultObject(null);
                    return resultIds;
                } else {
                    throw new BaseTeamsException(
                        "message.error.container.container-does-not-exist",
                        "Container not found");
                }
            }
            parentContainerId = originalList.get(0);
        }
        // Descendants come back as original ids, so they are translated to UOIs below before being
        // returned.
        List<TeamsIdentifier> descendentIds = LinkMatrixStorageManager
                .getInstance()
                .getAllDescendantIdsForParent(parentContainerId,childType,
                        request.getStorageContext(), session);

        // Keep only the descendants the user may view.
        NestedTreeUtils.UoiList uoiList = new TranslateUoisTask.OriginalToUoi(new NestedTreeUtils.OriginalUoiList(
                descendentIds), ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(request,
                session).getResultObject();

        // Versions are looked up only for the asset ids that survived the view filter and are
        // appended to the same list, so the list grows by one entry per version returned and those
        // entries are not filtered again here.
        if (_allVersions) {
            new HashSet<TeamsIdentifier>(uoiList);
            AssetEntity[] assetEntities = AssetEntityStorageManager
                    .getInstance().getAllVersionsForAssets(uoiList.getAssetIds(),
                    request.getStorageContext(), session);
            for (AssetEntity asset : assetEntities) {
                TeamsIdentifier assetId = asset.getAsset().getAssetId();
                uoiList.add(assetId);
            }
        }
        resultIds.setResultObject(uoiList);
        log.trace("<<GetAllDescendantsTask()");
        return resultIds;
    }
}
