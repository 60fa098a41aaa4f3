/*
 * Builds the Shortcut array for editing membership, choosing the query by the caller's role.
 * System administrators get the results of one named query, and other users get a different named
 * query that receives their own user id as its only argument. Every entity the query returns is
 * converted with no further permission filter; the flags for editing and deleting still come from
 * each asset's access control descriptor. When trace logging is enabled, dumpShortcuts then logs
 * each shortcut's id and name before the result is returned; nothing is kept between calls.
 */
package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.Shortcut;

/**
 * Handles the retrieval of the list of uois that should be presented as
 * 'shortcuts' for 'Edit Uoi Membership'. System administrators get all
 * shortcuts; other users get the shortcuts whose membership they may edit.
 * 
 */
public final class LegacyRetrieveMembershipEditableShortcutsTask extends
        TeamsTask<Shortcut[]>
{
    /**
     * Shared by all instances; trace marks entry and exit, and the shortcut dump below writes at
     * debug level.
     */
    private static final Log log = LogFactory
            .getLog(LegacyRetrieveMembershipEditableShortcutsTask.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

    }

    /**
     * Returns null for every session without inspecting it.
     */
    protected Object validateUserCanExecuteTask(SecuritySession session)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Shortcut[]> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>LegacyRetrieveMembershipEditableShortcutsTask");
        AssetEntity[] assetEntities = null;

        // query retrieves all for sysadmins regardless of permissions
        if (session.isSystemAdministrator())
        {
            assetEntities = AssetEntityStorageManager.getInstance()
                    .retrieveAssetsByExecutingNamedQuery(
                            "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SHORTCUTS_QUERY",
                            request.getStorageContext(), session);
        }
        // for regular users, we retrieve only those for the current user
        else
        {
            // Single positional argument for the named query: the caller's user id as a string.
            String[] queryArgs = { session.getUserId().asString() };

            assetEntities = AssetEntityStorageManager
                    .getInstance()
                    .retrieveAssetsByExecutingNamedQuery(
                            "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_MEMBERSHIP_EDIT_SHORTCUTS_QUERY",
                            queryArgs, request.getStorageContext(), session);
        }

        // build a list of shortcuts based on the query result set
        List shortcutList = new ArrayList();
        // Unlike the all-shortcuts task, no view-permission test or null-Asset check is applied
        // here, so every returned entity becomes a shortcut.
        for (int i = 0; i < assetEntities.length; i++)
        {
            AssetEntity assetEntity = assetEntities[i];
            Asset asset = assetEntity.getAsset();

            String assetId = asset.getAssetId().asString();
            String assetName = asset.getName();
            String model = "" + asset.getLegacyModelId();
            String creator = asset.getCreatorId().asString();
            // The create date shown here is the asset's import date, not its creation date.
            String createDate = LegacyDateUtil.formatMetadataDate(asset
                    .getDateImported());

            // This stays null for an asset with no last-updated date, so the Shortcut receives
            // null for its update date.
            String updateDate = null;
            if (asset.getDateLastUpdated() != null)
            {
                updateDate = LegacyDateUtil.formatMetadataDate(asset
                        .getDateLastUpdated());
            }

            // These flags come only from the asset's descriptor, so a system administrator's
            // shortcuts can still report false for edit or delete.
            boolean canEdit = asset.getAccessControlDescriptor().hasPermission(
                    "text.securityPolicy.permission.MetaDataEditPermission");
            boolean canDelete = asset.getAccessControlDescriptor()
                    .hasPermission("text.securityPolicy.permission.DeleteAssetPermission");
            Shortcut shortcut = new Shortcut(assetId, assetName, model,
                    creator, createDate, updateDate);

            shortcut.setCanEdit(canEdit);
            shortcut.setCanDelete(canDelete);
            shortcutList.add(shortcut);
        }

        // Copy results to an array and return TaskResult
        Shortcut[] shortcuts = new Shortcut[shortcutList.size()];
        // A correctly sized array is filled and returned as Shortcut[]; an empty result gives a
        // zero-length array, not null.
        shortcuts = (Shortcut[]) shortcutList.toArray(shortcuts);

        TaskResult<Shortcut[]> result = new TaskResult<Shortcut[]>();
        result.setResultObject(shortcuts);

        // The dump builds one string per shortcut, so it runs only when trace is enabled, even
        // though its lines are written at debug level.
        if (log.isTraceEnabled())
        {
            dumpShortcuts(shortcuts);
        }

        log.trace("<<<LegacyRetrieveMembershipEditableShortcutsTask");

        return result;
    }

    /**
     * Logs a count line, then one id and name line per shortcut; an empty array produces only the
     * count line.
     */
    private void dumpShortcuts(Shortcut[] shortcuts)
    {
        log.debug("Printing shortcuts (count is " + shortcuts.length + "):");

        // Log the id and name of each shortcut
        for (int i = 0; i < shortcuts.length; i++)
        {
            Shortcut shortcut = shortcuts[i];
            log.debug("Id = " + shortcut.getId() + ", Name = "
                    + shortcut.getName());
        }
    }
}
