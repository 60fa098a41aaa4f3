/*
 * Builds, for each clip asset id given, the default transformer arguments used to export that
 * clip, and returns them as a map keyed by asset id. executeTask first checks whether the
 * transcode resource entries hold any per-extension clip transcode job key. Only then does it
 * fetch each clip's video file extension, so that lookup is skipped when no extension-specific job
 * exists. Each asset id then goes through retrieveDefaultTransformerArgumentsForClip, which picks
 * an extension-specific job key or falls back to the default job. It wraps that job with the video
 * staging area under the default staging video transformer id.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.video.VideoTranscodeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveDefaultTransformerForClipAssetsTask extends TeamsTask<Map<AssetIdentifier, TransformerArguments>> {
    private static final Log log = LogFactory.getLog(RetrieveDefaultTransformerForClipAssetsTask.class);

    /**
     * Clip asset ids to process, set through the constructor or setAssetIds;
     * validateRequestAndParameters rejects the task while this is still null.
     */
    private AssetIdentifier[] _assetIds;

    /**
     * Constructor taking an array of clip asset identifiers
     * @param assetIds
     */
    public RetrieveDefaultTransformerForClipAssetsTask(AssetIdentifier[] assetIds) {
        _assetIds = assetIds;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException {

        super.assertParameterNotNull("assetIds", _assetIds);
    }

    @Override
    protected TaskResult<Map<AssetIdentifier, TransformerArguments>> executeTask(TaskRequest request,
                                                                                 SecuritySession session)
        throws BaseTeamsException {
        log.trace(">>>Execute. RetrieveDefaultTransformerForClipAssetsTask");

        // Get the master file extensions of the clip assets
        boolean isTransformerConfigured = isTransformerConfiguredForFileExtensions();
        // Stays null when no per-extension job is configured, and the helper then goes straight to
        // the default job for every clip.
        Map<AssetIdentifier, String> clipAssetMasterFileMap = null;
        if (isTransformerConfigured) {
            clipAssetMasterFileMap = VideoTranscodeHelper.getVideoFileExtensionMap(_assetIds, session);
        }

        // Compose the default transformer argument map
        Map<AssetIdentifier, TransformerArguments> returnDefaultTransformerMap =
            new HashMap<AssetIdentifier, TransformerArguments>();
        // One map entry per id; a duplicate id in the array overwrites its earlier entry with an
        // equal result, so the map can hold fewer entries than the array.
        for (AssetIdentifier assetId: _assetIds) {
            TransformerArguments defaultArgs =
                retrieveDefaultTransformerArgumentsForClip(assetId, isTransformerConfigured, clipAssetMasterFileMap);
            if (log.isDebugEnabled()) {
                log.debug("Default transformer arguments for asset id " + assetId + " is " + defaultArgs);
            }
            returnDefaultTransformerMap.put(assetId, defaultArgs);
        }

        TaskResult<Map<AssetIdentifier, TransformerArguments>> taskResult =
            new TaskResult<Map<AssetIdentifier, TransformerArguments>>();
        taskResult.setResultObject(returnDefaultTransformerMap);

        log.trace("<<<Execute. RetrieveDefaultTransformerForClipAssetsTask");
        return taskResult;
    }

    /*----------------------------------------------------------------------
     * Private helper methods
     *----------------------------------------------------------------------*/
    private boolean isTransformerConfiguredForFileExtensions() {
        log.trace(">>> isTransformerConfiguredForFileExtensions");
        Set<String> prefValues = TransformerConstants.VIDEO_TRANSCODE_TRESOURCE_ENTRIES.keySet();

        boolean isTransformerForExtensionConfigured = false;
        // True as soon as any key other than DEFAULT_EXPORT_CLIP_TRANSCODE_JOB ends with
        // _EXPORT_CLIP_TRANSCODE_JOB; for example a key MOV_EXPORT_CLIP_TRANSCODE_JOB makes it
        // true, while a map holding only the default key leaves it false.
        for (String prefValue: prefValues) {
            if (!prefValue.equals("DEFAULT_EXPORT_CLIP_TRANSCODE_JOB") &&
                prefValue.endsWith("_EXPORT_CLIP_TRANSCODE_JOB")) {
                isTransformerForExtensionConfigured = true;
                break;
            }
        }
        log.trace("<<< isTransformerConfiguredForFileExtensions");
        return isTransformerForExtensionConfigured;
    }

    private TransformerArguments retrieveDefaultTransformerArgumentsForClip(AssetIdentifier assetId,
                                                                            boolean isTransformerConfigured,
                                                                            Map<AssetIdentifier, String> clipAssetMasterFileMap) {

        log.trace(">>> retrieveDefaultTransformerArgumentsForClip");

        // Retrieve the default transcode job name for the clip extension
        String defaultTranscodeJob = null;
        if (isTransformerConfigured && clipAssetMasterFileMap != null) {
            String masterFileExtn = clipAssetMasterFileMap.get(assetId);
            // An empty extension skips the lookup and ends in the default job.
            if (masterFileExtn.length() > 0) {
                // Example: extension "mov" gives the key MOV_EXPORT_CLIP_TRANSCODE_JOB;
                // upper-casing makes "mov" and "MOV" resolve to the same key.
                StringBuilder keyBuilder = new StringBuilder(40).append(masterFileExtn.toUpperCase());
                keyBuilder.append("_EXPORT_CLIP_TRANSCODE_JOB");
                Object prefValue = TransformerConstants.VIDEO_TRANSCODE_TRESOURCE_ENTRIES
                    .get(keyBuilder.toString());
                String defaultClipTransformer = null;
                // Only a String entry counts; a missing key or a value of another type leaves
                // defaultClipTransformer null, and the default job is used.
                if (prefValue instanceof String) {
                    defaultClipTransformer = (String) prefValue;
                }
                if (defaultClipTransformer != null) {
                    // The job name returned is the resource key itself, not the String value
                    // stored under it.
                    defaultTranscodeJob = keyBuilder.toString();
                }
            }
        }
        if (defaultTranscodeJob == null) {
            if (log.isDebugEnabled()) {
                log.debug("clip" + assetId + " parent video extension based transcode job" +
                          " is not configured in TResource.");
            }
            // Reached when nothing is configured per extension, when the extension is empty, or
            // when no String entry exists for the built key.
            defaultTranscodeJob = "DEFAULT_EXPORT_CLIP_TRANSCODE_JOB";
        }
        if (log.isDebugEnabled()) {
            log.debug("Default transcode job of clip asset id " + assetId + " is " + defaultTranscodeJob);
        }

        // Create the arguments
        ArrayList<String> arguments = new ArrayList<String>();
        // Argument order is the job name first, then the staging area.
        arguments.add(defaultTranscodeJob);
        arguments.add(TransformerConstants.VIDEO_FILE_STAGING_AREA);
        TransformerArguments defaultArgs =
            new TransformerArguments(TransformerConstants.TRANSFORMER_ID_STAGING_VIDEO_DEFAULT, arguments);

        log.trace("<<< retrieveDefaultTransformerArgumentsForClip");
        return defaultArgs;
    }

    /*----------------------------------------------------------------------
     * Getters & Setters
     *----------------------------------------------------------------------*/
    public AssetIdentifier[] getAssetIds() {
        return _assetIds;
    }

    public void setAssetIds(AssetIdentifier[] assetIds) {
        _assetIds = assetIds;
    }
}
