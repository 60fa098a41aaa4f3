/*
 * Writes a video proxy's technical properties onto its video asset as asset metadata. A
 * constructor takes the asset, the VideoData and the proxy object id. validateRequestAndParameters
 * checks the inputs before executeTask runs. executeTask loads the assets and checks that they are
 * locked, then builds one MetadataCollection. That collection holds the proxy object id, fifteen
 * properties read from VideoData, and a Y/N default-proxy flag. It hands the collection to
 * SaveMetadataTask and turns a result that is not successful into a thrown BaseTeamsException.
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
import com.eldanex.video.VideoData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task implementation for saving video proxy metadata.
 * 
 */
public class SaveVideoProxyMetadataTask extends AssetTask
{
    // Parameters

    private AssetIdentifier _videoAssetId;

    /**
     * Set only inside executeTask, from the first asset loaded by AssetTask. The entity-based
     * constructor does not store its argument here, so the asset is always reloaded before use.
     */
    private AssetEntity _videoAssetEntity;

    /**
     * Source of every metadata value except the proxy object id and the default flag. Validation
     * requires it to be non-null.
     */
    private VideoData _videoData;

    /**
     * Written as its string form into the proxy object id field. Validation does not check it, and
     * executeTask calls asString on it directly.
     */
    private TeamsIdentifier _proxyObjectId;

    static private final Log log = LogFactory.getLog(SaveVideoProxyMetadataTask.class);

    // Constructor

    public SaveVideoProxyMetadataTask(AssetIdentifier videoAssetId, VideoData videoData, TeamsIdentifier proxyObjectId)
    {
        // The single asset id goes to AssetTask, which later loads the asset in executeTask. The
        // id is also kept in this class's own field.
        super(videoAssetId);
        _videoAssetId = videoAssetId;
        _videoData = videoData;
        _proxyObjectId = proxyObjectId;
    }

    public SaveVideoProxyMetadataTask(AssetEntity videoAssetEntity, VideoData videoData, TeamsIdentifier proxyObjectId)
    {
        // Only the entity's array form reaches AssetTask. A null entity fails here on asArray,
        // before any validation runs.
        super(videoAssetEntity.asArray());
        _videoData = videoData;
        _proxyObjectId = proxyObjectId;
    }

    /**
     * Verify the passed parameters.
     * 
     * @param request
     *            The task request.
     * @param session
     *            The session from the caller.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Only the video data is asserted. The proxy object id and the asset are not checked at
        // this stage.
        assertParameterNotNull("Video Data", _videoData);
    }

    /**
     * Execute the save video proxy metadata task.
     * 
     * @param request
     *            The task request
     * @param session
     *            The session that called the task.
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Fetch all assets and validate they are locked.
        super.loadAssetsAndSetAssetIds(request, true, session);
        // Assets are loaded first because the lock check needs them. If the caller does not hold
        // the lock, the check fails before any metadata is built or saved.
        super.validateAssetsAreLocked(super.getAssets(), session);
        // Only the first loaded asset is treated as the video. Its entity id appears in the
        // failure log message below.
        _videoAssetEntity = super.getAssets()[0];

        // Stays null until the save task returns. It is returned only when that result reports
        // success.
        TaskResult result = null;
        MetadataCollection metadataCollection = new MetadataCollection();

        /** Proxy Object ID. */
        MetadataTableField proxyObjectIdMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
        // The identifier is stored as a string value rather than as a TeamsIdentifier.
        proxyObjectIdMetadataField.setValue(new MetadataValue(_proxyObjectId.asString()));
        // Every field in this method uses the same saved-values behavior mode, 1. If the mode
        // changes for one field, it should change for all of them.
        proxyObjectIdMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(proxyObjectIdMetadataField);

        /** Aspect Ratio. */
        MetadataTableField aspectRatioMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_ASPECT_RATIO);
        // Each VideoData getter result is wrapped unchanged in a MetadataValue. No formatting or
        // unit conversion happens in this class.
        aspectRatioMetadataField.setValue(new MetadataValue(_videoData.getAspectRatio()));
        aspectRatioMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(aspectRatioMetadataField);

        /** Audio Codec Name. */
        MetadataTableField audioCodecNameMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_CODEC_NAME);
        // The same pattern repeats for each property: build a field from its constant id, set the
        // value, set mode 1, and add it to the collection.
        audioCodecNameMetadataField.setValue(new MetadataValue(_videoData.getAudioCodec()));
        audioCodecNameMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(audioCodecNameMetadataField);

        /** Audio Profile Name. */
        MetadataTableField audioProfileNameMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_PROFILE_NAME);
        audioProfileNameMetadataField.setValue(new MetadataValue(_videoData.getAudioProfileName()));
        audioProfileNameMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(audioProfileNameMetadataField);

        /** Audio Sample Size. */
        MetadataTableField audioSampleSizeMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_SAMPLE_SIZE);
        audioSampleSizeMetadataField.setValue(new MetadataValue(_videoData.getAudioSampleSize()));
        audioSampleSizeMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(audioSampleSizeMetadataField);

        /** Audio Sample Rate. */
        MetadataTableField audioSampleRateMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_AUDIO_SAMPLE_RATE);
        audioSampleRateMetadataField.setValue(new MetadataValue(_videoData.getAudioSampleRate()));
        audioSampleRateMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(audioSampleRateMetadataField);

        /** Bit Rate. */
        MetadataTableField bitRateMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_BIT_RATE);
        // Bit rate, frame height and frame width are passed exactly as VideoData returns them.
        bitRateMetadataField.setValue(new MetadataValue(_videoData.getBitRate()));
        bitRateMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(bitRateMetadataField);

        /** Digital Essence Type. */
        MetadataTableField digitalEssenceTypeMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_DIGITAL_ESSENCE_TYPE);
        digitalEssenceTypeMetadataField.setValue(new MetadataValue(_videoData.getDigitalEssenceType()));
        digitalEssenceTypeMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(digitalEssenceTypeMetadataField);

        /** Frame Height. */
        MetadataTableField frameHeightMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_FRAME_HEIGHT);
        frameHeightMetadataField.setValue(new MetadataValue(_videoData.getFrameHeight()));
        frameHeightMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(frameHeightMetadataField);

        /** Frame Width. */
        MetadataTableField frameWidthMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_FRAME_WIDTH);
        frameWidthMetadataField.setValue(new MetadataValue(_videoData.getFrameWidth()));
        frameWidthMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(frameWidthMetadataField);

        /** Number of Audio Tracks. */
        MetadataTableField numAudioTracksMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_NUMBER_AUDIO_TRACKS);
        numAudioTracksMetadataField.setValue(new MetadataValue(_videoData.getNumAudioTracks()));
        numAudioTracksMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(numAudioTracksMetadataField);

        /** Number of Video Tracks. */
        MetadataTableField numVideoTracksMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_NUMBER_VIDEO_TRACKS);
        numVideoTracksMetadataField.setValue(new MetadataValue(_videoData.getNumVideoTracks()));
        numVideoTracksMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(numVideoTracksMetadataField);

        /** Video Codec. */
        MetadataTableField videoCodecMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_VIDEO_CODEC);
        videoCodecMetadataField.setValue(new MetadataValue(_videoData.getVideoCodec()));
        videoCodecMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(videoCodecMetadataField);

        /** Video Codec Name. */
        MetadataTableField videoCodecNameMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_VIDEO_CODEC_NAME);
        videoCodecNameMetadataField.setValue(new MetadataValue(_videoData.getVideoCodecName()));
        videoCodecNameMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(videoCodecNameMetadataField);

        /** Video Content Source. */
        MetadataTableField videoContentSourceMetadataField = new MetadataTableField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_VIDEO_CONTENT_SOURCE);
        videoContentSourceMetadataField.setValue(new MetadataValue(_videoData.getVideoContentSource()));
        videoContentSourceMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(videoContentSourceMetadataField);

        /** Frame Rate. */
        MetadataTableField frameRateMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_FRAME_RATE);
        // Frame rate is the last property read from VideoData before the default-proxy flag is
        // added.
        frameRateMetadataField.setValue(new MetadataValue(_videoData.getFrameRate()));
        frameRateMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(frameRateMetadataField);

        /** Default Proxy Flag. */
        String defaultProxyFlag = _videoData.isDefaultProxy() ? "Y" : "N";
        // This field uses a constant from a different family than the proxy-internal fields above
        // it. The flag is therefore saved under its own field id.
        MetadataTableField setDefaultProxyMetadataField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
        // The boolean is encoded as a string. For example, isDefaultProxy() returning true stores
        // "Y", and false stores "N".
        setDefaultProxyMetadataField.setValue(new MetadataValue(defaultProxyFlag));
        setDefaultProxyMetadataField.setSavedValuesBehaviorMode(1);
        metadataCollection.addMetadataElement(setDefaultProxyMetadataField);

        // Any BaseTeamsException here, including the one thrown on an unsuccessful result, is
        // logged as a warning and rethrown to the caller.
        try
        {
            // The save is delegated with the same loaded asset in array form. It runs under the
            // caller's request and session, so it acts with the same permissions.
            SaveMetadataTask saveMetadataTask = new SaveMetadataTask(_videoAssetEntity.asArray(), metadataCollection);
            // SaveMetadataTask may throw on its own. It may also return a result whose success
            // flag is false, which the check below handles.
            result = saveMetadataTask.execute(request, session);
            // This message is logged before success is checked, so it also appears for saves that
            // then fail.
            log.info("Save complete.");
            if (!result.isResultSuccessful())
            {
                log.info("Save failed.");
                // The message key and default text identify the error for the caller. The catch
                // block below adds the asset's entity id only to the log message.
                throw new BaseTeamsException("message.error.video.save.metadata",
                        "Unable to save video proxy metadata for asset ");
            }
        } catch (BaseTeamsException e)
        {
            // The warning reads, for example, "SaveVideoMetadata: Unable to save video proxy
            // metadata for asset [X]." when the entity id is X.
            StringBuilder builder = new StringBuilder();
            builder.append("SaveVideoMetadata: Unable to save video proxy metadata for asset [")
                    .append(_videoAssetEntity.getEntityId()).append("].");
            log.warn(builder.toString(), e);
            // The same exception object is rethrown, so the caller keeps the original key, message
            // and stack trace.
            throw e;
        }
        // Reached only when the save succeeded, because every failure path above throws.
        log.trace("<<<executeTask");
        // Returns the save task's successful result.
        return result;
    }

}
