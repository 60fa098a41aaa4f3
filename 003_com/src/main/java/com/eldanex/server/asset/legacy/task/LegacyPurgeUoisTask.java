package com.eldanex.server.asset.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.PurgeAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiManagement;

/**
 * Purges assets for the legacy API, ignoring content delete errors. When a system administrator
 * asks, other users' locks are cleared first.
 */
public class LegacyPurgeUoisTask extends BaseLegacyDeleteManagementTask
{
    private static final Log log = LogFactory
            .getLog(LegacyPurgeUoisTask.class);

    public LegacyPurgeUoisTask(UoiManagement uoim)
    {
        super(uoim);
    }

    /**
     * Constructs the instance of the PurgeAssetsTask. For this task, we want
     * to ignore any content delete errors, so that we can just delete as much
     * as we can.
     */
    @Override
    protected TeamsTask getDeleteManagementTask(AssetEntity[] assets)
    {
        PurgeAssetsTask t = new PurgeAssetsTask(assets);
        // Lets the purge go on past content that cannot be deleted, rather than stopping at the
        // first failure.
        t.setIgnoreContentDeletionErrors(true);
        return t;
    }

    @Override
    protected void preProcessAssets(AssetEntity[] assets, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>preProcessAssets()");

        // if the delete requestor is a sysadmin, we want to make sure any
        // locks held by other users on the assets are cleared.
        if (session.isSystemAdministrator())
        {
            log.debug("Is an admin - looking for assets to unlock");
            super.unlockAssetsNotLockedByCurrentUser(assets, request, session);
        }

        log.trace("<<preProcessAssets()");

    }

    /**
     * Nothing is needed after a purge.
     */
    @Override
    protected void postProcessAssets(AssetEntity[] assets, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

    }

}
