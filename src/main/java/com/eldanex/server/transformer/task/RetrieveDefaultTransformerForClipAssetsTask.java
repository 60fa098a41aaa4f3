/*
 * Builds default staging-video transformer arguments for each clip asset. It chooses a transcode
 * job from the file extension that VideoTranscodeHelper reports for the asset when a job is
 * configured for that extension, and falls back to a default job otherwise. executeTask first
 * checks whether any extension-specific export clip job key exists in the video transcode resource
 * entries, and only then fetches the asset-to-extension map. Each asset id is then resolved by
 * retrieveDefaultTransformerArgumentsForClip, and the results are collected into a map keyed by
 * asset id.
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

/**
 * Create a transformer arguments object for given clip asset.
 **/
public class RetrieveDefaultTransformerForClipAssetsTask extends TeamsTask<Map<AssetIdentifier,TransformerArguments>>
{
     private static final Log log = LogFactory.getLog(RetrieveDefaultTransformerForClipAssetsTask.class);

    /**
     * Clips to resolve; the field can be replaced through setAssetIds, and validation checks only
     * that the array itself is non-null.
     */
    private AssetIdentifier[] _assetIds;


    /**
     *
     * @param assetIds Ids of clip assets
     */
    public RetrieveDefaultTransformerForClipAssetsTask(final AssetIdentifier[] assetIds)
    {
        _assetIds = assetIds;
    }

    @Override
    protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("assetIds", _assetIds);
    }

    @Override
    protected TaskResult<Map<AssetIdentifier,TransformerArguments>> executeTask(final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>Execute. RetrieveDefaultTransformerForClipAssetsTask");

        // The check runs once per execution, so the extension map is fetched only when at least
        // one extension-specific job key exists; without one, every asset gets the default job and
        // the map stays null.
        boolean isTransformerConfigured = isTransformerConfiguredForFileExtensions();
        Map<AssetIdentifier, String> clipAssetMasterFileMap = null;
        if(isTransformerConfigured)
        {
            clipAssetMasterFileMap = VideoTranscodeHelper.getVideoFileExtensionMap(_assetIds, session);
        }

        Map<AssetIdentifier,TransformerArguments> returnDefaultTransformerMap = new HashMap<AssetIdentifier, TransformerArguments>();


        // A duplicate asset id in the array produces the same arguments and overwrites its earlier
        // entry in the map.
        for(AssetIdentifier assetId : _assetIds)
        {
           TransformerArguments defaultArgs = retrieveDefaultTransformerArgumentsForClip(assetId, isTransformerConfigured, clipAssetMasterFileMap);
          if(log.isDebugEnabled()) log.debug("Default transformer arguments for asset id " + assetId + " is " + defaultArgs);

          returnDefaultTransformerMap.put(assetId, defaultArgs);
        }


        TaskResult<Map<AssetIdentifier,TransformerArguments>> taskResult = new TaskResult<Map<AssetIdentifier,TransformerArguments>>();
        taskResult.setResultObject(returnDefaultTransformerMap);

        log.trace("<<<Execute. RetrieveDefaultTransformerForClipAssetsTask");
        return taskResult;
    }

    /**
     * Returns if transformer is configured for parent's file extension.
     * @return boolean
     */
    private boolean isTransformerConfiguredForFileExtensions()
    {
        log.trace(">>> isTransformerConfiguredForFileExtensions");

        // Only the keys are scanned here; their values are examined later, per asset.
        Set<String> prefValues = TransformerConstants.getVideoTranscodeResourceEntries().keySet();

        boolean isTransformerForExtensionConfigured = false;

        for(String prefValue : prefValues)
        {
            // The default key also ends with the suffix, so it is excluded explicitly. For
            // example, a key MP4_EXPORT_CLIP_TRANSCODE_JOB sets the flag, while
            // DEFAULT_EXPORT_CLIP_TRANSCODE_JOB on its own does not.
            if(!prefValue.equals("DEFAULT_EXPORT_CLIP_TRANSCODE_JOB") &&
               prefValue.endsWith("_EXPORT_CLIP_TRANSCODE_JOB"))
            {
                isTransformerForExtensionConfigured = true;
                break;
            }
        }

        log.trace("<<< isTransformerConfiguredForFileExtensions");
        return isTransformerForExtensionConfigured;
    }


    /**
     * Retrieve default transformer arguments for given clip asset Id
     *
     * @param assetId asset Id
     * @param clipAssetMasterFileMap Map of clip assets and its parent extensions
     * @return TransformerArguments object of given {@link AssetIdentifier}
     */
    private TransformerArguments retrieveDefaultTransformerArgumentsForClip(final AssetIdentifier assetId,
                                                    final boolean isTransformerConfigured,
                                                    final Map<AssetIdentifier, String> clipAssetMasterFileMap)
    {
        log.trace(">>> retrieveDefaultTransformerArgumentsForClip");

        String defaultTranscodeJob = null;
        // The map is consulted only when the flag is set and the map was built; if either is
        // missing, the job stays null and the default applies below.
        if(isTransformerConfigured && clipAssetMasterFileMap!=null)
        {
            String masterFileExtn = clipAssetMasterFileMap.get(assetId);
            // An empty extension skips the lookup and goes straight to the default job.
            if(masterFileExtn.length() > 0)
            {
                // The key is the upper-cased extension followed by the suffix, so an extension of
                // mp4 gives MP4_EXPORT_CLIP_TRANSCODE_JOB.
                StringBuilder keyBuilder = new StringBuilder(40).
                                                      append(masterFileExtn.toUpperCase());
                                                      keyBuilder.append("_EXPORT_CLIP_TRANSCODE_JOB");
                Object prefValue = TransformerConstants.getVideoTranscodeResourceEntries().get(keyBuilder.toString());
                String defaultClipTransformer = null;
                // Only a String value counts as configured; a missing entry or a value of any
                // other type leaves the default in place.
                if(prefValue instanceof String)
                {
                    defaultClipTransformer = (String)prefValue;
                }

                if(defaultClipTransformer != null)
                {
                    // The job passed on is the key name itself, not the configured value.
                    defaultTranscodeJob = keyBuilder.toString();
                }
            }
        }

        if(defaultTranscodeJob == null)
        {
          if(log.isDebugEnabled()) log.debug("clip" + assetId + " parent video extension based transcode job is not configured in TResource.");
          defaultTranscodeJob =  "DEFAULT_EXPORT_CLIP_TRANSCODE_JOB";
        }


        if(log.isDebugEnabled()) log.debug("Default transcode job of clip asset id " + assetId + " is " + defaultTranscodeJob);

        // Argument order is fixed: the transcode job key comes first, then the video file staging
        // area.
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(defaultTranscodeJob);
        arguments.add(TransformerConstants.getVideoFileStagingArea());

        // Create transformer arguments of clip asset
        TransformerArguments defaultArgs = new TransformerArguments(TransformerConstants.TRANSFORMER_ID_STAGING_VIDEO_DEFAULT, arguments);

        log.trace("<<< retrieveDefaultTransformerArgumentsForClip");

       return defaultArgs;
    }


    public AssetIdentifier[] getAssetIds()
    {
        return _assetIds;
    }

    public void setAssetIds(AssetIdentifier[] assetIds)
    {
        _assetIds = assetIds;
    }
}
