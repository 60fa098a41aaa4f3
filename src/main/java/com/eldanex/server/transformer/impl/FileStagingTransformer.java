/*
 * Copies an asset's master file into a staging directory, both on import and on export. On import,
 * copying happens only when initialize has found the STAGE_VIDEO_CONTENT system setting equal to
 * "Y". The import target is the path mapped to VIDEO_FILE_STAGING_AREA in the named content areas
 * returned by a task. On export, copying is unconditional, and the directory is the default value
 * of the second transformer argument. Both paths create the directory when it is missing, pass
 * paths through the traversal check, and copy with the library copy helper, turning IOException
 * into BaseTeamsException.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileStagingTransformer extends BaseTransformer implements ImportTransformer, ExportTransformer
{

    /**
     * Index of the staging directory
     */
    private static final int INDEX_OF_STAGING_DIRECTORY_ARGUMENT = 1;

    /**
     * Trace logger
     */
    private static final Log log = LogFactory.getLog(FileStagingTransformer.class);

    /**
     * If true staging of video file is done 
     */
    private boolean stageVideoFile = false;

    /**
     * Copies the asset's master file into the video file staging area.
     * If the copy fails, exception is thrown.
     */
    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
                                                              List<TransformerArgument> argList,
                                                              ServerPluginResources resources) throws
                                                                                               BaseTeamsException
    {
        log.trace(">>transformAssetForImport()");
        // The result starts as successful and is returned unchanged; on this path a failure is
        // reported only by throwing.
        ImportTransformationResult result = new ImportTransformationResult(true);
        // Proceed with staging if staging video file is enabled
        // The staging flag is a system setting, loaded in initialize method
        if (stageVideoFile)
        {
            File masterFile = null;
            try
            {
                // Get the staging directory from the named content areas
                masterFile = assetWrapper.getMasterFile();
                GetNamedContentAreasMapTask task = new GetNamedContentAreasMapTask();
                TaskRequest request = new TaskRequest(resources.getStorageContext());
                TaskResult taskResult = task.execute(request, resources.getSecuritySession());
                // The task result is cast unchecked to a map from content area name to directory
                // path.
                Map<String, String> contentAreas = (Map<String, String>) taskResult.getResultObject();
                String stagingDir = contentAreas.get("VIDEO_FILE_STAGING_AREA");
                // Create the directory structures if not already present
                File stagingDirFS = new File(stagingDir);
                // isDirectory is also false when the path exists as a plain file; forceMkdir then
                // fails with an IOException, which lands in the catch below.
                if (!stagingDirFS.isDirectory())
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Video Staging Directory does not exist. Trying to create directory " + stagingDir);
                    }

                    FileUtils.forceMkdir(stagingDirFS);
                }

                // The master file goes through the traversal check before its name is used to
                // build the target path.
                masterFile = FilenameConflictUtils.verifyFilePathForDataTraversal(masterFile);

                // The target keeps the master file's name, so directory "/stage" and master
                // "clip.mov" give "/stage/clip.mov" where the separator is '/'.
                File stagingFile = new File(stagingDir +
                                            File.separatorChar +
                                            masterFile.getName());
                com.eldanex.common.io.FileUtils.copyFile(masterFile, stagingFile, true);
            } 
            catch (IOException io)
            {
                log.error("Unable to copy video file to staging area: " + io);
                // Errors from directory creation and copying reach here and are rethrown with an
                // empty message key and the IOException as cause.
                throw new BaseTeamsException("", io.getMessage(),
                                             io);
            }
        }
        log.trace("<<transformAssetForImport()");
        return result;
    }

    /**
     * Initializes the transformer, enabling video file staging if the system setting is set.
     */
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
    {
        // When the setting is absent the default "N" is returned, which leaves staging off.
        String stageFile = SystemSettingTaskHelper.getSystemSetting("CONTENT", 
                                                                  "CONFIG", 
                                                                  "STAGE_VIDEO_CONTENT", 
                                                                  "N");
        // Only an exact, case-sensitive "Y" enables staging; "y" or "YES" leave the flag false.
        // Nothing here sets the flag back to false once it is true.
        if (stageFile.equals("Y"))
        {
            stageVideoFile = true;
            log.debug("Video file staging is enabled");
        }
    }

    /**
     * Copies the asset's master file into the staging directory given by the transformer arguments.
     */
    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir,
                                                              List<TransformerArgument> argList,
                                                              ServerPluginResources resources) throws
                                                                                               BaseTeamsException
    {
        log.trace(">>transformAssetForExport()");
        ExportTransformationResult result = new ExportTransformationResult(true);
        File masterFile = assetWrapper.getMasterFile();
        // The master file's name is the default output name; a non-null output file name on the
        // wrapper replaces it.
        String outputFileName = masterFile.getName();
        if (assetWrapper.getOutputFileName() != null)
        {
            outputFileName = assetWrapper.getOutputFileName();
        }

        try
        {
            // Get the staging directory from the transformer arguments
            TransformerArgument workingDirectory = argList.get(INDEX_OF_STAGING_DIRECTORY_ARGUMENT);
            // The directory comes from the default value of the argument at index 1, so argList
            // must hold at least two entries.
            String stagingDirectory = workingDirectory.getDefaultValue();
            if (log.isDebugEnabled())
            {
                log.debug("Staging video to directory: " + stagingDirectory);
            }

            // Create the directory structures if not already present
            File stagingDirFS = null;
            try
            {
                // A RuntimeException from the traversal check is wrapped so callers see
                // BaseTeamsException, with an empty message key.
                stagingDirFS = new File(
                                        FilenameConflictUtils
                                                        .verifyFilePathForDataTraversal(
                                                                        stagingDirectory));
            }
            catch (RuntimeException e)
            {
                throw new BaseTeamsException("", e.getMessage(), e);
            }

            // As on import, a path that exists as a regular file makes forceMkdir throw an
            // IOException, which becomes STAGING_FAILED below.
            if (!stagingDirFS.isDirectory())
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Video Staging Directory does not exist. Trying to create directory " +
                              stagingDirectory);
                }

                FileUtils.forceMkdir(stagingDirFS);
            }

            // The joined path is checked again because outputFileName comes from the wrapper and
            // is appended after the directory check.
            File stagingFile = new File(
                                        FilenameConflictUtils
                                                        .verifyFilePathForDataTraversal(
                                                                        stagingDirectory +
                                                                        File.separatorChar +
                                                                        outputFileName)
                                        );

            com.eldanex.common.io.FileUtils
                            .copyFile(masterFile, stagingFile, true);
        }
        catch (IOException io)
        {
            // On an IO failure the result is marked unsuccessful with key STAGING_FAILED, and the
            // thrown exception carries the same key.
            result.setTransformationSuccessful(false);
            result.setTransformationErrorMessageKey("STAGING_FAILED");
            throw new BaseTeamsException("STAGING_FAILED",
                                         io.getMessage(), io);
        }
        log.trace("<<transformAssetForExport()");
        return result;
    }

}
