/*
 * Stores the start, end and duration of a video asset in six metadata fields, as SMPTE timecode
 * strings and as millisecond values. All six are saved together by one SaveMetadataTask. The start
 * and end strings are converted to milliseconds using the stored frame rate. The duration comes
 * from a duration string supplied through the first constructor or the setter; when none is set,
 * it is worked out from start and end. executeTask loads and lock-checks the asset first, and any
 * save failure is logged and rethrown.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves the SMPTE time code for a video Asset.
 * 
 */
public class SaveVideoTimecodeTask extends AssetTask
{
    private AssetIdentifier _videoAssetId;
    private AssetEntity _videoAssetEntity;
    /**
     * Required together with _endSmpteTimecode by validateRequestAndParameters. Both are converted
     * using _frameRate.
     */
    private String _startSmpteTimecode;
    private String _endSmpteTimecode;
    private float _frameRate;
    /**
     * Optional, and null unless set by the first constructor or setDurationTimecode. If it is
     * still null when executeTask runs, it is replaced by the computed duration, so
     * getDurationTimecode afterwards returns that value.
     */
    private String _durationTimecode;
    static private final Log log = LogFactory.getLog(SaveVideoTimecodeTask.class);

    /**
     * The only constructor that accepts a duration timecode. Passing null here behaves like the
     * constructors without it.
     */
    public SaveVideoTimecodeTask(AssetIdentifier videoAssetId,
        String startSmpteTimecode, String endSmpteTimecode, String durationTimecode, float frameRate)
    {
        super(videoAssetId);
        _videoAssetId = videoAssetId;
        _startSmpteTimecode = startSmpteTimecode;
        _endSmpteTimecode = endSmpteTimecode;
        _frameRate = frameRate;
        _durationTimecode = durationTimecode;
    }
    
    /**
     * Leaves _durationTimecode null, so executeTask derives it unless setDurationTimecode is
     * called first.
     */
    public SaveVideoTimecodeTask(AssetIdentifier videoAssetId,
            String startSmpteTimecode, String endSmpteTimecode, float frameRate)
        {
            super(videoAssetId);
            _videoAssetId = videoAssetId;
            _startSmpteTimecode = startSmpteTimecode;
            _endSmpteTimecode = endSmpteTimecode;
            _frameRate = frameRate;
        }

    /** Constructor */
    public SaveVideoTimecodeTask(AssetEntity assetEntity,
        String startSmpteTimecode, String endSmpteTimecode, float frameRate)
    {
        // As with the constructor above, the duration is derived unless it is set. _videoAssetId
        // stays null, because the asset reaches AssetTask as an array.
        super(assetEntity.asArray());
        _startSmpteTimecode = startSmpteTimecode;
        _endSmpteTimecode = endSmpteTimecode;
        _frameRate = frameRate;
    }

    /**
     * Verifies the passed parameters.
     * 
     * @param request The task request.
     * @param session The session from the caller.
     */
    protected void validateRequestAndParameters(TaskRequest request,
        SecuritySession session)
        throws BaseTeamsException
    {
        // Only the start and end strings and the frame rate are checked; the duration may be null.
        assertParameterNotNull("Start Smpte Timecode", _startSmpteTimecode);
        assertParameterNotNull("End Smpte Timecode", _endSmpteTimecode);
        assertParameterNotNull("Frame Rate", _frameRate);
    }

    /**
     * Executes the save video timecode task.
     * 
     * @param request The task request
     * @param session The session that called the task.
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>executeTask");
        TaskResult result = null;

        // Fetch all assets and validate they are locked.
        super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(super.getAssets(), session);
        // Only the first loaded asset receives the timecode fields.
        _videoAssetEntity = super.getAssets()[0];  
        
        /** Duration smpte is optional. If it is not provided, it will be computed from start and end timecode.*/
        long startMsec = VideoTimecodeUtil.convertSmpteToMsec(_startSmpteTimecode, _frameRate);
        // Start and end are converted with the same frame rate, so the millisecond values share
        // one scale.
        long endMsec = VideoTimecodeUtil.convertSmpteToMsec(_endSmpteTimecode, _frameRate);
        long durationMsec = 0;        

        if (_durationTimecode == null)
        {
            // For example, if start converts to 10000 msec and end to 25000, durationMsec is
            // 15000. An end before the start gives a negative value, which is stored as it is.
            durationMsec = endMsec - startMsec;
            // Overwriting the field makes the derived SMPTE duration visible through
            // getDurationTimecode after execution.
            _durationTimecode = VideoTimecodeUtil.calculateSmpteDuration(_startSmpteTimecode, _endSmpteTimecode, _frameRate);            
        }
        else
        {
            // A supplied duration is converted on its own and is not checked against end minus
            // start.
            durationMsec = VideoTimecodeUtil.convertSmpteToMsec(_durationTimecode, _frameRate);
        }
        MetadataCollection metadataCollection = new MetadataCollection();

        /** Save the Start Smpte Timecode to the Metadata Collection. */
        MetadataField startSmpteTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_START_SMPTE);
        // These are plain MetadataFields with no saved-values behavior mode set, unlike the proxy
        // metadata fields.
        startSmpteTimecodeMetadataField.setValue(new MetadataValue(_startSmpteTimecode));
        
        metadataCollection.addMetadataElement(startSmpteTimecodeMetadataField);

        /** Save the End Smpte Timecode to the Metadata Collection. */
        MetadataField endSmpteTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_END_SMPTE);
        endSmpteTimecodeMetadataField.setValue(new MetadataValue(_endSmpteTimecode));
        metadataCollection.addMetadataElement(endSmpteTimecodeMetadataField);

        /** Save the Duration Smpte Timecode to the Metadata Collection. */
        MetadataField durationSmpteMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_DURATION_SMPTE);
        durationSmpteMetadataField.setValue(new MetadataValue(_durationTimecode));
        metadataCollection.addMetadataElement(durationSmpteMetadataField);

        /** Save the Start Msec Timecode to the Metadata Collection. */
        MetadataField startMsecTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_START_MSEC);
        // The three msec fields take the long values computed above, not strings.
        startMsecTimecodeMetadataField.setValue(new MetadataValue(startMsec));
        metadataCollection.addMetadataElement(startMsecTimecodeMetadataField);

        /** Save the End Msec Timecode to the Metadata Collection. */
        MetadataField endMsecTimecodeMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_END_MSEC);
        endMsecTimecodeMetadataField.setValue(new MetadataValue(endMsec));
        metadataCollection.addMetadataElement(endMsecTimecodeMetadataField);

        /** Save the Duration Msec Timecode to the Metadata Collection. */
        MetadataField durationMsecMetadataField = new MetadataField(
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_DURATION_MSEC);
        durationMsecMetadataField.setValue(new MetadataValue(durationMsec));
        metadataCollection.addMetadataElement(durationMsecMetadataField);

        /** Save the timecode metadata. */

        try
        {
            SaveMetadataTask saveMetadataTask = new SaveMetadataTask(_videoAssetEntity.asArray(),
                metadataCollection);
            // All six fields are saved in one call against the asset loaded above, with the same
            // request and session.
            result = saveMetadataTask.execute(request, session);
            log.info("Save complete.");

            // An unsuccessful result is turned into an exception, so it follows the same
            // log-and-rethrow path as a thrown failure.
            if (!result.isResultSuccessful())
            {
                log.error("Save failed.");
                throw new BaseTeamsException(
                    "message.error.video.save.metadata",
                    "Unable to save video timecode for asset ");
            }
            
        } catch (BaseTeamsException e)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(
                "SaveVideoMetadata: Unable to save video timecode for asset [")
                .append(_videoAssetEntity.getEntityId())
                .append("].");
            log.error(builder.toString(), e);
            // Rethrown after logging, so callers see the exception rather than a failed result.
            throw e;
        }

        log.trace("<<<executeTask");
        // On success this is the SaveMetadataTask result itself.
        return result;

    } 
    
    /**
     * Takes effect only when called before the task executes. A non-null value set here is
     * converted to msec instead of being derived from start and end.
     */
    public void setDurationTimecode (String durationTimecode)
    {
        _durationTimecode = durationTimecode;
    }
    
    /**
     * After execution this returns either the supplied duration or the one derived from start and
     * end.
     */
    public String getDurationTimecode ()
    {
        return _durationTimecode;
    }
}
