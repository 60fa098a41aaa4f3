/*
 * Marks one proxy as the default for a video by saving two metadata table fields, the proxy object
 * id and a default flag fixed to "Y". The save goes through SaveMetadataTask using the asset
 * identifier directly. Permission checking is suppressed for the save and the caller's setting is
 * restored afterwards. Failures are logged with the identifier and rethrown.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.video.MetadataFieldConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetVideoProxyAsDefaultTask extends AssetTask {

    /**
     * Both this identifier and the proxy id must be non-null; validateRequestAndParameters checks
     * both.
     */
    private AssetIdentifier _videoAssetId;
    private AssetEntity _videoAssetEntity;
    private TeamsIdentifier _proxyObjectId;

    private static final Log log = LogFactory.getLog(SetVideoProxyAsDefaultTask.class);

    public SetVideoProxyAsDefaultTask(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId) {
        super(videoAssetId);
        this._videoAssetId = videoAssetId;
        this._proxyObjectId = proxyObjectId;

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        assertParameterNotNull("Video Asset Id", _videoAssetId);
        assertParameterNotNull("Video proxy Id", this._proxyObjectId);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>executeTask");

        // The initial result is replaced by the save's result whenever the save returns.
        TaskResult result = new TaskResult();

        MetadataCollection metadataCollection = new MetadataCollection();

        // Same field id and behavior mode as the proxy-metadata task uses, so this proxy id and
        // flag are written the same way.
        MetadataTableField okadminfofield = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
        okadminfofield.setValue(new MetadataValue(this._proxyObjectId.asString()));
        okadminfofield.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(okadminfofield);

        MetadataTableField field16 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);

        // Always "Y": this task only ever sets a proxy as default and never clears the flag.
        String isDefaultYesNo = "Y";

        field16.setValue(new MetadataValue(isDefaultYesNo));
        field16.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field16);

        boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
        try {
            // The asset is addressed by its identifier; this task does not load the asset or check
            // its lock itself.
            SaveMetadataTask saveMetadataTask = new SaveMetadataTask(new  AssetIdentifier[] {_videoAssetId}, metadataCollection);
            saveMetadataTask.setApplyImportValidationRules(false);
            // Permission checking is suppressed on the shared request object until the save is done.
            request.setPermissionsCheckingSuppressed(true);
            result = saveMetadataTask.execute(request, session);
            log.info("Save complete.");
            // An unsuccessful result is turned into an exception, which is logged with the
            // identifier and rethrown.
            if (!result.isResultSuccessful()) {
                log.error("Save failed.");
                throw new BaseTeamsException("message.error.video.save.metadata", "Unable to set video proxy as default ");
            }
        } catch (BaseTeamsException e) {
            // log it and rethrow
            StringBuilder message = new StringBuilder("SetVideoProxyAsDefault: Unable to set video proxy as default ");
            message.append("[").append(_videoAssetId).append("].");
            log.error(message.toString(), e);
            throw e;
        } finally {
            // Restores the caller's permission flag whether the save succeeded or threw.
            request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
        }

        log.trace("<<<executeTask");
        return result;
    }
}
