/*
 * Applies a legacy source relation to one asset: it loads the asset named by the relation's source
 * value and locks it unless the session's user already holds the lock. It then converts the
 * relation entries into links and either replaces the asset's link assignments with them or, when
 * none result, removes all assignments of the relation's link types. It unlocks only if it took
 * the lock. Validation rejects relations with no entries and any entry whose link code is a
 * configured video link type. A failed lock or save is raised as an exception built from the bulk
 * result details.
 */
package com.eldanex.server.asset.links.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.RemoveAllLinkAssignmentsTask;
import com.eldanex.server.asset.links.task.ReplaceLinkAssignmentsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.link.RelInfo;
import evsara.uoi.engine.link.SrcRelation;

/**
 * Saves the links described by a legacy "evsara.uoi.engine.link"
 * source relation, replacing or removing the asset's link assignments.
 */
public final class LegacySaveLinkInfoTask extends TeamsTask
{

    // //////////////////
    //
    // Member Vars.
    //
    // ///

    private static final Log log = LogFactory
            .getLog(LegacySaveLinkInfoTask.class);

    /**
     * Read once when the class loads; holds link type codes separated by runs of whitespace,
     * commas, semicolons or pipes, which isVideoLinkType splits apart.
     */
    private static final String VIDEO_LINK_TYPES = Preferences.getPreference(
            "METADATA", "LEGACY-CONFIG", "VIDEO_LINK_TYPES");

    /**
     * Set at construction and read by both validation and execution; its source value names the
     * asset and its rel info lists the links to save.
     */
    private SrcRelation _linkInfo;

    // //////////////////
    //
    // Constructor
    //
    // ///

    public LegacySaveLinkInfoTask(SrcRelation linkInfo)
    {
        _linkInfo = linkInfo;
    }

    // //////////////////
    //
    // Low Level Methods
    //
    // ///

    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // //We'll continue to assume the legacy apis only ever send us 1 asset

        if (log.isDebugEnabled())
        {
            log.debug("Processing request " + _linkInfo);
        }

        // // Get the asset
        AssetEntity asset = new RetrieveAssetTask(
                new AssetIdentifier(_linkInfo.getSrcValue()), true).execute(
                request, session).getResultObject();

        if (log.isDebugEnabled())
        {
            log.debug("Processing asset " + asset.getAsset().getAssetId());
        }

        // // Lock the asset
        boolean requiresUnlock = false;

        // When the user already holds the lock, requiresUnlock stays false, so the finally block
        // leaves that lock in place.
        if (!AssetEntityUtil.isAssetLockedByUser(asset, session))
        {
            TaskResult lockResult = new LockAssetsTask(asset.asArray())
                    .execute(request, session);
            // A failed lock stops the task before any link is touched, and the try block is never
            // entered, so no unlock is attempted.
            if (!lockResult.isResultSuccessful())
                throw TeamsExceptionUtils.buildExceptionFromBulkResult(
                        "ComponentMsg131075", "Unable to lock asset "
                                + asset.getAsset().getAssetId(),
                        lockResult.getResultDetails());

            log.debug("Asset locked.");

            requiresUnlock = true;
        }

        // The finally block releases a lock taken above even when conversion or the save throws,
        // and the exception still propagates after unlocking.
        try
        {
            // // Convert the rellist
            Link[] links = LegacyLinksTaskHelper.buildLinksFromRelInfo(asset
                    .getAsset().getAssetId(), _linkInfo.getRelInfo());

            // // Perform the replace
            TaskResult saveResult;
            // A null or empty conversion result means no links to keep, so the else branch clears
            // the asset's assignments of the link types named in the rel info instead of replacing
            // them.
            if (links != null && links.length > 0)
            {
                log.debug("Replacing links...");

                saveResult = new ReplaceLinkAssignmentsTask(asset.asArray(),
                        links, false).execute(request, session);

            }
            else
            {
                TeamsIdentifier[] linkTypeIds = LegacyLinksTaskHelper
                        .getLinkTypeIdsFromRelInfo(_linkInfo.getRelInfo());

                saveResult = new RemoveAllLinkAssignmentsTask(
                        asset.asArray(), linkTypeIds).execute(request, session);
            }
            // Both branches report failure only through the bulk result, so one check covers a
            // replace and a remove.
            if (!saveResult.isResultSuccessful())
                throw TeamsExceptionUtils.buildExceptionFromBulkResult(
                        "ComponentMsg131123", "Unable to save links for asset "
                                + asset.getAsset().getAssetId(),
                        saveResult.getResultDetails());
        }
        finally
        {
            // // Unlock asset
            if (requiresUnlock)
            {
                log.debug("Performing unlock");

                new UnlockAssetsTask(asset.asArray()).execute(request, session);
            }
        }

        log.trace("<<executeTask()");

        // Success is signalled by returning without an exception; the result carries no object.
        return new TaskResult();
    }

    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Rejects an empty relation first, then any entry whose link code is a video link type,
        // with the same message code in both cases.
        log.trace(">>validateRequestAndParameters()");

        // // Link(s) being set
        if (_linkInfo.getRelInfo() == null || _linkInfo.getRelInfo().length == 0)
            throw new BaseTeamsException("ComponentMsg65546",
                    "No destination link information set.");

        // // Ensure we're not trying to modify video links
        RelInfo[] relInfo = _linkInfo.getRelInfo();
        for (int i = 0; i < relInfo.length; i++)
        {
            // Each code is compared whole against the listed types, so only an exact type code
            // matches.
            if (isVideoLinkType(relInfo[i].getLinkInfo().getCode()))
                throw new BaseTeamsException("ComponentMsg65546",
                        "Cannot save a video link");
        }

        log.trace("<<validateRequestAndParameters()");
    }

    private static boolean isVideoLinkType(String code)
    {
        // For example, "A, B|C" splits into A, B and C, while a leading separator such as ",A"
        // gives an empty first token.
        String[] types = VIDEO_LINK_TYPES.split("[\\s,;|]+");
        for (int i = 0; i < types.length; i++)
        {
            // The length check skips empty tokens, so an empty code can never match one.
            if (types[i].length() > 0 && types[i].equals(code))
                return true;
        }
        return false;
    }
}
