/*
 * Builds the array of Shortcut records that the legacy client presents as shortcuts, choosing
 * where the assets come from by the caller's role. System administrators get the results of a
 * named query, and other users get what the storage manager's permissible-template lookup returns.
 * Each returned entity whose Asset is present and which the caller may view becomes a Shortcut
 * carrying the id, name, model, creator, formatted dates and edit and delete flags taken from the
 * asset's access control descriptor. The list is copied into a typed array and wrapped in a
 * TaskResult; validation does nothing and no state is kept between calls.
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
 * 'shortcuts'. The list of shortcuts provides the status for whether an
 * object can be edited or deleted. System administrators get all import
 * templates; other users get only those their permissions allow.
 * 
 */
public final class LegacyRetrieveAllShortcutsTask extends TeamsTask<Shortcut[]>
{
    /**
     * Shared by all instances; only trace messages mark entry into and exit from executeTask.
     */
    private static final Log log = LogFactory
            .getLog(LegacyRetrieveAllShortcutsTask.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Shortcut[]> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>LegacyRetrieveAllShortcutsTask");
        // Exactly one of the two branches below assigns this, so the loop always sees the result
        // of a single lookup.
        AssetEntity[] assetEntities = null;

        // query retrieves all for sysadmins regardless of permission
        if (session.isSystemAdministrator())
        {

            // The named query gets no arguments beyond the storage context and session, so its
            // result does not depend on the caller's permissions.
            assetEntities = AssetEntityStorageManager.getInstance()
                    .retrieveAssetsByExecutingNamedQuery(
                            "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ALL_IMPORT_TEMPLATES_QUERY",
                            request.getStorageContext(), session);
        }
        // for regular users, we retrieve only those matching their
        // permissions
        else
        {
            assetEntities = AssetEntityStorageManager.getInstance()
                    .retrievePermissibleImportTemplates(
                            request.getStorageContext(), session);
        }

        // build our return list
        List shortcutList = new ArrayList();
        // Builds one Shortcut per qualifying entity, keeping the order in which the lookup
        // returned them.
        for (int i = 0; i < assetEntities.length; i++)
        {
            AssetEntity assetEntity = assetEntities[i];
            Asset asset = assetEntity.getAsset();

            // The parentheses group the two permission tests, so an entity passes when its Asset
            // is non-null and either the view permission is held or the caller is a system
            // administrator; a null Asset is skipped before any descriptor call.
            if ((asset != null)
                    && (asset
                            .getAccessControlDescriptor()
                            .hasPermission(
                                    "text.securityPolicy.permission.AssetViewPermission") || session
                            .isSystemAdministrator()))
            {
                String assetId = asset.getAssetId().asString();
                String assetName = asset.getName();
                // Concatenating with an empty string yields the model id's string form, for
                // example a model id of 3 becomes "3".
                String model = "" + asset.getLegacyModelId();
                String creator = asset.getCreatorId().asString();
                String createDate = LegacyDateUtil.formatMetadataDate(asset
                        .getDateCreated());

                // This stays null for an asset with no last-updated date, so the Shortcut receives
                // null rather than a formatted string.
                String updateDate = null;
                if (asset.getDateLastUpdated() != null)
                {
                    updateDate = LegacyDateUtil.formatMetadataDate(asset
                            .getDateLastUpdated());
                }

                // The edit and delete flags come from the descriptor alone; unlike the view test
                // above, being a system administrator does not set them.
                boolean canEdit = asset
                        .getAccessControlDescriptor()
                        .hasPermission(
                                "text.securityPolicy.permission.MetaDataEditPermission");
                boolean canDelete = asset
                        .getAccessControlDescriptor()
                        .hasPermission(
                                "text.securityPolicy.permission.DeleteAssetPermission");

                Shortcut shortcut = new Shortcut(assetId, assetName, model,
                        creator, createDate, updateDate);
                shortcut.setCanEdit(canEdit);
                shortcut.setCanDelete(canDelete);
                shortcutList.add(shortcut);
            }
        }

        // Copy results to an array and return TaskResult
        Shortcut[] shortcuts = new Shortcut[shortcutList.size()];
        // A correctly sized array is filled and returned as Shortcut[]; an empty list gives a
        // zero-length array, not null.
        shortcuts = (Shortcut[]) shortcutList.toArray(shortcuts);

        TaskResult<Shortcut[]> result = new TaskResult<Shortcut[]>();
        result.setResultObject(shortcuts);

        log.trace("<<<LegacyRetrieveAllShortcutsTask");

        return result;
    }
}
