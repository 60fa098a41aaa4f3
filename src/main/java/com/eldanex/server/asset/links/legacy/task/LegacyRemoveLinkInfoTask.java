/*
 * Removes links from one legacy source asset: when the request names a single link type whose only
 * dest is "-1", every link of that type is removed; otherwise the helper turns the listed type and
 * dest pairs into link ids, expanding a "-1" type code to all known types, and those links are
 * removed. A failed removal becomes an exception built from the per-unit result details; success
 * returns an empty result. validateRequestAndParameters requires the relation and its source value
 * to be non-null.
 */
package com.eldanex.server.asset.links.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.links.task.RemoveAllLinkAssignmentsTask;
import com.eldanex.server.asset.links.task.RemoveLinkAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.link.SrcRelation;

public final class LegacyRemoveLinkInfoTask extends TeamsTask
{

    /**
     * Logger for this class.
     */
    private static final Log log = LogFactory.getLog(LegacyRemoveLinkInfoTask.class);

    private SrcRelation _linkInfo;


    public LegacyRemoveLinkInfoTask(SrcRelation linkInfo)
    {
        super();
        _linkInfo = linkInfo;
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        AssetIdentifier assetId = new AssetIdentifier(_linkInfo.getSrcValue());
        TaskResult removeResult;
        if (LegacyLinksTaskHelper.isRemoveLinksByLinkTypeRequest(_linkInfo.getRelInfo()))
        {
            log.debug("Is a request to remove links by link type");
            // Only the single RelInfo is read; its one dest was just checked to be "-1" and gives
            // no destination.
            TeamsIdentifier linkTypeId = new TeamsIdentifier(_linkInfo.getRelInfo()[0].getLinkInfo().getCode());
            if (log.isDebugEnabled()) log.debug("Removing links for link type " + linkTypeId);
            removeResult = new RemoveAllLinkAssignmentsTask(assetId.asAssetIdArray(), new TeamsIdentifier[] { linkTypeId }).execute(request, session);
        }
        else
        {
            LinkIdentifier[] linkIds = LegacyLinksTaskHelper.buildLinkIdsFromRelInfo(assetId, _linkInfo.getRelInfo(), request, session);
            log.debug("Removing links...");
            removeResult = new RemoveLinkAssignmentsTask(assetId.asAssetIdArray(), linkIds).execute(request, session);
        }

        if (!removeResult.isResultSuccessful())
        {
            throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131123", "Unable to save links for asset " + assetId, removeResult.getResultDetails());
        }
        log.trace("<<executeTask()");
        // The result carries no object; success is signalled only by returning without an
        // exception.
        return new TaskResult();
    }

    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("linkInfo", _linkInfo);
        super.assertParameterNotNull("linkInfo.srcValue", _linkInfo.getSrcValue());
    }

}
