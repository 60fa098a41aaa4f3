/*
 * Records a video proxy's technical details on one locked asset by building a collection of
 * metadata table fields and saving it through SaveMetadataTask. The fields hold the proxy object
 * id, the values read from the VideoData, and a Y/N default-proxy flag.
 * validateRequestAndParameters checks that the video data is present. executeTask then loads the
 * asset, requires its lock, builds the fields, optionally copies them into a caller-supplied list,
 * and runs the save with permission checking suppressed. The caller's permission flag is put back
 * once the save is done. Any failure is logged with the asset's entity id and rethrown.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.video.MetadataFieldConstants;
import com.eldanex.video.VideoData;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoProxyMetadataTask extends AssetTask {

    private AssetIdentifier _videoAssetId;
    /**
     * Not set by any constructor: executeTask fills it from the loaded assets, and the catch block
     * reads it to name the asset in the warning.
     */
    private AssetEntity _videoAssetEntity;
    private VideoData _videoData;
    private TeamsIdentifier _proxyObjectId;

    /**
     * Optional output list that only the four-argument constructor sets; when it is non-null,
     * executeTask appends every field it built, so the caller can see exactly what was saved.
     */
    private List<MetadataField> metadataFields;

    private static final Log log = LogFactory.getLog(SaveVideoProxyMetadataTask.class);

    /**
     * The superclass is given only the identifier, and the entity is resolved later by
     * loadAssetsAndSetAssetIds inside executeTask.
     */
    public SaveVideoProxyMetadataTask(AssetIdentifier videoAssetId, VideoData videoData,
                                      TeamsIdentifier proxyObjectId) {
        super(videoAssetId);
        this._videoAssetId = videoAssetId;
        this._videoData = videoData;
        this._proxyObjectId = proxyObjectId;

    }

    /**
     * Hands the entity to the superclass as a one-element array and also takes the output list
     * that collects the built fields.
     */
    public SaveVideoProxyMetadataTask(AssetEntity videoAssetEntity, VideoData videoData,
                                      TeamsIdentifier proxyObjectId, List<MetadataField> metadataFields) {
        super(videoAssetEntity.asArray());
        this._videoData = videoData;
        this._proxyObjectId = proxyObjectId;
        this.metadataFields = metadataFields;
    }

    /**
     * Same as the previous constructor but with no output list, so the built fields are not
     * reported back.
     */
    public SaveVideoProxyMetadataTask(AssetEntity videoAssetEntity, VideoData videoData,
                                      TeamsIdentifier proxyObjectId) {
        super(videoAssetEntity.asArray());
        this._videoData = videoData;
        this._proxyObjectId = proxyObjectId;

    }

    /**
     * Only the video data is checked here; the proxy object id also has to be non-null, because
     * executeTask calls asString on it.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        assertParameterNotNull("Video Data", _videoData);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Each constructor supplies exactly one asset, which is why index 0 is taken below; the
        // lock check comes before any field is built, so an unlocked asset stops the task before
        // anything is saved.
        super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(super.getAssets(), session);
        this._videoAssetEntity = super.getAssets()[0];


        // Stays null until the save returns, and is only returned after a successful save.
        TaskResult result = null;

        MetadataCollection metadataCollection = new MetadataCollection();

        // Every field below follows the same four steps: a table field for a constant id, a value
        // wrapped in MetadataValue, behavior mode 1 and an add to the collection. Numeric getters
        // are boxed with Integer.valueOf or Float.valueOf so each MetadataValue gets an object.
        MetadataTableField okadminfofield = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
        okadminfofield.setValue(new MetadataValue(this._proxyObjectId.asString()));
        okadminfofield.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(okadminfofield);

        MetadataTableField field1 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_ASPECT_RATIO);
        field1.setValue(new MetadataValue(this._videoData.getAspectRatio()));
        field1.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field1);

        MetadataTableField field2 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_CODEC_NAME);
        field2.setValue(new MetadataValue(this._videoData.getAudioCodec()));
        field2.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field2);

        MetadataTableField field3 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_PROFILE_NAME);
        field3.setValue(new MetadataValue(this._videoData.getAudioProfileName()));
        field3.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field3);

        MetadataTableField field4 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_SAMPLE_SIZE);
        field4.setValue(new MetadataValue(Integer.valueOf(this._videoData.getAudioSampleSize())));
        field4.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field4);

        MetadataTableField field5 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_SAMPLE_RATE);
        field5.setValue(new MetadataValue(Integer.valueOf(this._videoData.getAudioSampleRate())));
        field5.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field5);

        MetadataTableField field6 = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_BIT_RATE);
        field6.setValue(new MetadataValue(Integer.valueOf(this._videoData.getBitRate())));
        field6.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field6);

        MetadataTableField field7 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_DIGITAL_ESSENCE_TYPE);
        field7.setValue(new MetadataValue(this._videoData.getDigitalEssenceType()));
        field7.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field7);

        MetadataTableField field8 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_FRAME_HEIGHT);
        field8.setValue(new MetadataValue(Integer.valueOf(this._videoData.getFrameHeight())));
        field8.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field8);

        MetadataTableField field9 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_FRAME_WIDTH);
        field9.setValue(new MetadataValue(Integer.valueOf(this._videoData.getFrameWidth())));
        field9.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field9);

        MetadataTableField field10 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_NUMBER_AUDIO_TRACKS);
        field10.setValue(new MetadataValue(Integer.valueOf(this._videoData.getNumAudioTracks())));
        field10.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field10);

        MetadataTableField field11 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_NUMBER_VIDEO_TRACKS);
        field11.setValue(new MetadataValue(Integer.valueOf(this._videoData.getNumVideoTracks())));
        field11.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field11);

        MetadataTableField field12 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_VIDEO_CODEC);
        field12.setValue(new MetadataValue(this._videoData.getVideoCodec()));
        field12.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field12);

        MetadataTableField field13 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_VIDEO_CODEC_NAME);
        field13.setValue(new MetadataValue(this._videoData.getVideoCodecName()));
        field13.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field13);

        MetadataTableField field14 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_VIDEO_CONTENT_SOURCE);
        field14.setValue(new MetadataValue(this._videoData.getVideoContentSource()));
        field14.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field14);

        MetadataTableField field15 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_FRAME_RATE);
        field15.setValue(new MetadataValue(Float.valueOf(this._videoData.getFrameRate())));
        field15.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field15);

        // The boolean is stored as a one-letter string, so a default proxy is saved as "Y" and any
        // other proxy as "N".
        String isDefaultYesNo = this._videoData.isDefaultProxy() ? "Y" : "N";
        MetadataTableField field16 = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
        field16.setValue(new MetadataValue(isDefaultYesNo));
        field16.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(field16);

        // The caller's list is changed in place and filled before the save runs, so it holds the
        // fields even when the save later fails.
        if (metadataFields != null) {
            metadataFields.addAll(Arrays.asList(metadataCollection.getAllMetadataFields()));
        }

        // The caller's own setting is remembered so the finally block can put it back.
        boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
        try {
            SaveMetadataTask saveMetadataTask = new SaveMetadataTask(
                    this._videoAssetEntity.asArray(), metadataCollection);
            // Import validation rules are turned off for this save.
            saveMetadataTask.setApplyImportValidationRules(false);
            // Permission checks are switched off on the shared request object itself, and
            // restored when the save is done.
            request.setPermissionsCheckingSuppressed(true);
            // The save runs with this task's request and session, so it sees the suppressed
            // permission flag set just above.
            result = saveMetadataTask.execute(request, session);
            log.info("Save complete.");
            // An unsuccessful result is turned into an exception; the catch below then logs it
            // with the entity id and rethrows it, so callers see one failure path.
            if (!result.isResultSuccessful()) {
                log.info("Save failed.");
                throw new BaseTeamsException("message.error.video.save.metadata", "Unable to save video proxy metadata for asset ");
            }
        } catch (BaseTeamsException e) {
            // log it and pass it on
            StringBuilder message = new StringBuilder("SaveVideoMetadata: Unable to save video proxy ");
            message.append("metadata for asset [").append(_videoAssetEntity.getEntityId()).append("].");
            log.warn(message.toString(), e);
            throw e;
        } finally {
            // This runs on success and on failure alike, so the request never leaves this task
            // with permission checking still switched off by it.
            request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
        }

        log.trace("<<<executeTask");
        // The result returned is the SaveMetadataTask's own result.
        return result;
    }
}
