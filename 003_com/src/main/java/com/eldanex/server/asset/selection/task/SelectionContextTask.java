/*
 * Resolves a selection context into a list of asset identifiers. The constructor stores the
 * context, validateRequestAndParameters checks that it is not null, and executeTask picks a static
 * SelectionContextTaskHelper method by the context's concrete type. executeTask then removes the
 * context's excluded ids from the list. If permission filtering or deleted-asset filtering is
 * asked for, it passes the list through AssetEntityStorageManager. The final list is wrapped in a
 * TaskResult with result code 0.
 */
package com.eldanex.server.asset.selection.task;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.selection.AssetCollectionSelectionContext;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.CategorySelectionContext;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.LightboxSelectionContext;
import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TeamsTask extension for retrieving asset ids from different selection contexts i.e Lightbox, Folder, Search etc.
 */
public class SelectionContextTask extends TeamsTask<List<TeamsIdentifier>>
{
    private static final Log log = LogFactory.getLog(SelectionContextTask.class);
    /**
     * Set once by the constructor and read by both validation and execution; the task keeps no
     * other state.
     */
    private SelectionContext selectionContext = null;

    public SelectionContextTask(SelectionContext selectionContext) {
        this.selectionContext = selectionContext;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //Check that the selection context is set
        assertParameterNotNull("Selection Context", this.selectionContext);
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask.");

        List<TeamsIdentifier> assetIds = null;

        // The first instanceof branch that matches wins, so branch order matters only for a
        // context that is more than one of these types. If none matches, assetIds stays null, the
        // exclusion step below is skipped, and null is what reaches the permission filter or the
        // result.
        if (selectionContext instanceof FolderSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetIdsByFolderSelectionContext((FolderSelectionContext)selectionContext, request, session);
        }
        else if (selectionContext instanceof CategorySelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetIdsByCategorySelectionContext((CategorySelectionContext)selectionContext, request, session);
        }
        else if (selectionContext instanceof SearchSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetIdsBySearchSelectionContext((SearchSelectionContext)selectionContext, request, session);
        }
        else if (selectionContext instanceof AssetIdsSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetIdsByAssetIdsSelectionContext((AssetIdsSelectionContext)selectionContext, request, session);
        }
        else if (selectionContext instanceof LightboxSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetsIdsByLightboxSelectionContext((LightboxSelectionContext)selectionContext, request, session);
        }
        else if (selectionContext instanceof AssetCollectionSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetsIdsByAssetCollectionUrlSelectionContext((AssetCollectionSelectionContext)selectionContext, request, session);
        }

        //If exclude asset ids were specified, we will remove them from the filtered list of asset ids
        if(assetIds!=null && assetIds.size()>0 && this.selectionContext.getExclusionAssetIdList() != null) {
            // removeAll drops every element equal to any exclusion entry, so repeated copies of an
            // excluded id all go; matching relies on the elements' equals. It changes the list
            // object the helper returned.
            assetIds.removeAll(this.selectionContext.getExclusionAssetIdList());
        }

        List<String> securityPermissions = null;
        // The permission enums become their internal code strings, which is the form
        // filterAssetsWithPermission takes; with no filter, securityPermissions stays null rather
        // than empty.
        if (this.selectionContext.getPermissionsFilter() != null)
        {
            securityPermissions = new ArrayList<String>();
            for (AssetConstants.SecurityPermissionsEnum secEnum : this.selectionContext.getPermissionsFilter())
            {
                securityPermissions.add(secEnum.getInternalCode());
            }
        }

        // Filter list of assets based on security policy.
        // Filtering is skipped when no security permissions are specified and deleted assets are included.
        if ( (securityPermissions!=null && securityPermissions.size()>0) || (this.selectionContext.getIncludeDeletedAssets() == false) )
        {
            // Example: with no permissions and includeDeletedAssets true, this call is skipped and
            // the list is kept as is; with no permissions and includeDeletedAssets false, the
            // filter still runs, with null permissions and false.
            List<TeamsIdentifier> result =
                    AssetEntityStorageManager.getInstance().filterAssetsWithPermission(assetIds, securityPermissions,
                            this.selectionContext.getIncludeDeletedAssets(),
                            request.getStorageContext(), session);
            // The filtered list replaces the unfiltered one outright, so anything the filter
            // leaves out is gone from the result.
            assetIds = result;
        }

        //Create the result object
        TaskResult<List<TeamsIdentifier>> taskResult = new TaskResult<List<TeamsIdentifier>>();
        taskResult.setResultObject(assetIds);
        // Code 0 is set on every path that gets this far; failures in the helpers or the filter
        // surface as BaseTeamsException instead of a different result code.
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<<ExecuteTask.");
        return taskResult;
    }
}
