/*
 * Saves a video's start, end and duration on one locked asset, both as SMPTE timecode strings and
 * as millisecond values converted at the given frame rate. The duration can be supplied or left
 * null. When it is null, the millisecond duration is end minus start and the SMPTE duration is
 * computed by VideoTimecodeUtil. The six values go in as plain metadata fields through
 * SaveMetadataTask, with permission checking suppressed during the save and restored afterwards.
 * Failures are logged with the asset's entity id and rethrown.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.video.MetadataFieldConstants;
import com.eldanex.video.VideoTimecodeUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoTimecodeTask extends AssetTask {

    private AssetIdentifier _videoAssetId;
    private AssetEntity _videoAssetEntity;

    private String _startSmpteTimecode;
    private String _endSmpteTimecode;
    private float _frameRate;
    /**
     * A null value means the duration is derived from start and end; executeTask then writes the
     * derived timecode back here, so getDurationTimecode returns it after the task has run.
     */
    private String _durationTimecode;

    /**
     * Optional output list that only the six-argument constructor sets; when it is non-null, the
     * built fields are appended to it.
     */
    private List<MetadataField> metadataFields;

    private static final Log log = LogFactory.getLog(SaveVideoTimecodeTask.class);

    /**
     * Identifier-based variant that takes an explicit duration, which may still be null to request
     * derivation.
     */
    public SaveVideoTimecodeTask(AssetIdentifier videoAssetId, String startSmpteTimecode,
                                 String endSmpteTimecode, String durationSmpteTimecode, float frameRate) {
        super(videoAssetId);
        this._videoAssetId = videoAssetId;
        this._startSmpteTimecode = startSmpteTimecode;
        this._endSmpteTimecode = endSmpteTimecode;
        this._frameRate = frameRate;
        this._durationTimecode = durationSmpteTimecode;
    }

    public SaveVideoTimecodeTask(AssetIdentifier videoAssetId, String startSmpteTimecode,
                                 String endSmpteTimecode, String durationSmpteTimecode, float frameRate, List<MetadataField> metadataFields) {
        super(videoAssetId);
        this._videoAssetId = videoAssetId;
        this._startSmpteTimecode = startSmpteTimecode;
        this._endSmpteTimecode = endSmpteTimecode;
        this._frameRate = frameRate;
        this._durationTimecode = durationSmpteTimecode;
        this.metadataFields = metadataFields;
    }

    /**
     * These two constructors leave the duration null, so it is derived unless setDurationTimecode
     * is called before execute.
     */
    public SaveVideoTimecodeTask(AssetIdentifier videoAssetId, String startSmpteTimecode,
                                 String endSmpteTimecode, float frameRate) {
        super(videoAssetId);
        this._videoAssetId = videoAssetId;
        this._startSmpteTimecode = startSmpteTimecode;
        this._endSmpteTimecode = endSmpteTimecode;
        this._frameRate = frameRate;

    }

    /**
     * Hands the entity to the superclass as a one-element array; the entity field itself is only
     * set in executeTask.
     */
    public SaveVideoTimecodeTask(AssetEntity videoAssetEntity, String startSmpteTimecode,
                                 String endSmpteTimecode, float frameRate) {
        super(videoAssetEntity.asArray());
        this._startSmpteTimecode = startSmpteTimecode;
        this._endSmpteTimecode = endSmpteTimecode;
        this._frameRate = frameRate;

    }

    /**
     * This only has an effect when it is called before execute, since executeTask reads the field
     * once.
     */
    public void setDurationTimecode(String durationTimecode)
    {
        this._durationTimecode = durationTimecode;
    }

    public String getDurationTimecode()
    {
        return this._durationTimecode;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Start and end must be present; the duration is not checked because null is a valid
        // request to derive it.
        assertParameterNotNull("Start Smpte Timecode", _startSmpteTimecode);
        assertParameterNotNull("End Smpte Timecode", _endSmpteTimecode);
        assertParameterNotNull("Frame Rate", _frameRate);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>executeTask");

        TaskResult result = null;

        // The lock check runs before any conversion or save, and index 0 is used because each
        // constructor supplies one asset.
        super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(super.getAssets(), session);
        this._videoAssetEntity = super.getAssets()[0];

        // Both timecodes are converted at the same frame rate, so the two millisecond values are
        // comparable.
        long startMsec = VideoTimecodeUtil.convertSmpteToMsec(this._startSmpteTimecode, this._frameRate);
        long endMsec = VideoTimecodeUtil.convertSmpteToMsec(this._endSmpteTimecode, this._frameRate);
        long durationMsec = 0;
        // For example, if start converts to 1000 ms and end to 6000 ms, durationMsec is 5000. When
        // a duration was supplied, it is converted on its own and is not compared with end minus
        // start.
        if(this._durationTimecode == null) {
            durationMsec = endMsec - startMsec;
            this._durationTimecode = VideoTimecodeUtil.calculateSmpteDuration(this._startSmpteTimecode, this._endSmpteTimecode, this._frameRate);
        }
        else {
            durationMsec = VideoTimecodeUtil.convertSmpteToMsec(this._durationTimecode, this._frameRate);
        }

        // These are plain MetadataField objects with no behavior mode set, unlike the table fields
        // the proxy task saves.
        MetadataCollection metadataCollection = new MetadataCollection();
        MetadataField startSmpteTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_START_SMPTE);
        startSmpteTimecodeMetadataField.setValue(new MetadataValue(this._startSmpteTimecode));
        metadataCollection.addMetadataElement(startSmpteTimecodeMetadataField);

        MetadataField endSmpteTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_END_SMPTE);
        endSmpteTimecodeMetadataField.setValue(new MetadataValue(this._endSmpteTimecode));
        metadataCollection.addMetadataElement(endSmpteTimecodeMetadataField);

        MetadataField durationSmpteMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_DURATION_SMPTE);
        durationSmpteMetadataField.setValue(new MetadataValue(this._durationTimecode));
        metadataCollection.addMetadataElement(durationSmpteMetadataField);

        MetadataField startMsecTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_START_MSEC);
        // The long values are boxed with Long.valueOf so each MetadataValue receives an object.
        startMsecTimecodeMetadataField.setValue(new MetadataValue(Long.valueOf(startMsec)));
        metadataCollection.addMetadataElement(startMsecTimecodeMetadataField);

        MetadataField endMsecTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_END_MSEC);
        endMsecTimecodeMetadataField.setValue(new MetadataValue(Long.valueOf(endMsec)));
        metadataCollection.addMetadataElement(endMsecTimecodeMetadataField);

        MetadataField durationMsecMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_DURATION_MSEC);
        durationMsecMetadataField.setValue(new MetadataValue(Long.valueOf(durationMsec)));
        metadataCollection.addMetadataElement(durationMsecMetadataField);


        // The caller's list is filled before the save, so it holds the fields even when the save
        // fails.
        if (metadataFields != null) {
            metadataFields.addAll(Arrays.asList(metadataCollection.getAllMetadataFields()));
        }

        // The caller's permission setting is saved here and restored in the finally block below.
        boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
        try {
            SaveMetadataTask saveMetadataTask = new SaveMetadataTask(
                    this._videoAssetEntity.asArray(), metadataCollection);
            saveMetadataTask.setApplyImportValidationRules(false);
            // Permission checking is suppressed on the caller's request object, not on a copy,
            // and restored when the save is done.
            request.setPermissionsCheckingSuppressed(true);
            result = saveMetadataTask.execute(request, session);
            log.info("Save complete.");
            // An unsuccessful result becomes an exception, which the catch below logs at error
            // level with the entity id and then rethrows.
            if (!result.isResultSuccessful()) {
                log.error("Save failed.");
                throw new BaseTeamsException("message.error.video.save.metadata", "Unable to save video timecode for asset ");
            }
        } catch (BaseTeamsException e) {
            StringBuilder message = new StringBuilder("SaveVideoMetadata: Unable to save video timecode ");
            message.append("for asset [").append(_videoAssetEntity.getEntityId()).append("].");
            log.error(message.toString(), e);
            throw e;
        } finally {
            request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
        }

        log.trace("<<<executeTask");
        return result;
    }
}
