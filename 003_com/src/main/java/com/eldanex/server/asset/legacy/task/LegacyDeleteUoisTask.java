package com.eldanex.server.asset.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import evsara.uoi.engine.UoiManagement;

/**
 * Handles deleting one or more assets.  This class relies on a
 * DeleteAssetsTask to do most of the hard work.
 *
 */
public class LegacyDeleteUoisTask extends BaseLegacyDeleteManagementTask {

    /**
     * Null means no content state is passed on, so the one-argument DeleteAssetsTask constructor
     * is used.
     */
    private String _contentState = null;

    /**
     * @param ua
     *            The 1XX API UoiManagement instance used to carry the assets
     */
    public LegacyDeleteUoisTask(UoiManagement ua) {
        // Leaves the content state null, so deletes are built without one.
        super(ua);
    }

    /**
     * @param ua
     *            The 1XX API UoiManagement instance used to carry the assets
     * @param contentState
     *            The content state passed on to the DeleteAssetsTask; when
     *            null, the DeleteAssetsTask is built without one.
     */
    public LegacyDeleteUoisTask(UoiManagement ua, String contentState) {
        super(ua);
        _contentState = contentState;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#getDeleteManagementTask(com.eldanex.server.asset.entity.AssetEntity[])
     */
    @Override
    protected TeamsTask getDeleteManagementTask(AssetEntity[] aes) {
        // A new DeleteAssetsTask is built on each call, around exactly the entities given, so
        // nothing carries over between calls.
        DeleteAssetsTask dat = null;
        // The constructor is chosen by whether a content state was supplied; an empty string still
        // counts as supplied.
        if (_contentState == null) {
            dat = new DeleteAssetsTask(aes);
        } else {
            dat = new DeleteAssetsTask(aes, _contentState);
        }
        return dat;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#preProcessAssets(com.eldanex.server.asset.entity.AssetEntity[],
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void preProcessAssets(AssetEntity[] aes, TaskRequest req,
            SecuritySession ss) throws BaseTeamsException {
        // no-op

    }

    /*
     * (non-Javadoc)
     *
     * @see com.eldanex.server.asset.legacy.task.BaseLegacyDeleteManagementTask#postProcessAssets(com.eldanex.server.asset.entity.AssetEntity[],
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void postProcessAssets(AssetEntity[] aes, TaskRequest req,
            SecuritySession ss) throws BaseTeamsException {
        // no-op

    }

}
