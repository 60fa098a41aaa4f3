/*
 * Repoints a link's destination to the most recent version of the destination asset, found by
 * running an asset-history task and taking the first id it returns. The link object passed in is
 * changed in place. When no history comes back, the link instead gets an identifier rebuilt from
 * its current destination, and a warning is logged.
 */
package com.eldanex.server.asset.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SubscriptionUtil
{
    // initialize logging
    private static final Log log = LogFactory.getLog(SubscriptionUtil.class);


    /**
     * Updates the destination AssetId of the link with the latest versionId of
     * that Asset
     *
     * @param linkIdentifier
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    public static final void updateLinkWithLatestVersionOfDestination(LinkIdentifier linkIdentifier,
                                                                      TaskRequest request,
                                                                      SecuritySession session)
                                                                                              throws BaseTeamsException
    {
        // The destination id is copied through its string form into an AssetIdentifier, the type
        // the history task's constructor takes.
        AssetIdentifier destId = new AssetIdentifier(linkIdentifier.getDestinationId()
                                                                   .asString());

        RetrieveAssetHistoryTask historyTask = new RetrieveAssetHistoryTask(destId,
                                                                            false,
                                                                            false);
        // Any BaseTeamsException from the task propagates to the caller before the link is
        // touched, so the link keeps its old destination.
        TaskResult taskResult = historyTask.execute(request, session);
        BulkAssetResult assetVersionResult = (BulkAssetResult) taskResult.getResultObject();
        List assetIds = assetVersionResult.getListOfSuccessfulAssetId();
        AssetIdentifier latestAssetId;
        // A null or empty list falls back to the current destination, so the method still sets a
        // destination rather than failing.
        if (assetIds == null || assetIds.size() == 0)
        {
            latestAssetId = destId;
            log
               .warn("Unable to get asset history for asset id [" + destId + "].");
        }
        else
        {
            // The first successful id in the history result is taken as the latest version.
            latestAssetId = (AssetIdentifier) assetIds.get(0);
        }
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug("Found latest version asset id [" + latestAssetId +
                      "] for specified asset id [" + destId + "].");
        }
        // The caller's LinkIdentifier is modified here; in the fallback case its destination
        // becomes the rebuilt destId.
        linkIdentifier.setDestinationId(latestAssetId);

    }

}// end SubscriptionUtil <class>
