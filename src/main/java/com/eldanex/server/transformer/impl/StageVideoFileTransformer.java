/*
 * Copies an asset's master video file into a staging directory: on import only when a system
 * setting turns staging on, and on export always, into a directory taken from the argument list.
 * initialize reads CONTENT/CONFIG/STAGE_VIDEO_CONTENT (default "N") into a flag, so it must run
 * before import for any staging to happen. Import finds the directory under the
 * VIDEO_FILE_STAGING_AREA key of the named content areas map. Export uses the default value of the
 * second transformer argument. Both create the directory if it is missing, pass paths through
 * FilenameConflictUtils.verifyFilePathForDataTraversal, and copy the file under its own name.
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This transformer stages the Asset's master video file to a staging area.
 *
 * @deprecated
 */
@Deprecated
public class StageVideoFileTransformer
        extends BaseTransformer
        implements ImportTransformer, ExportTransformer {

    /**
     * Zero-based, so this is the second argument; an argument list with fewer than two entries
     * makes List.get throw IndexOutOfBoundsException, which the IOException handler does not
     * catch.
     */
    private static final int INDEX_OF_STAGING_DIRECTORY_ARGUMENT = 1;

    private static final Log log = LogFactory.getLog(StageVideoFileTransformer.class);

    /**
     * Stays false unless initialize reads exactly "Y"; import then returns success without
     * touching any file.
     */
    private boolean stageVideoFile = false;

    public StageVideoFileTransformer() {
    }

    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
                                                              List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {

        log.trace(">>transformAssetForImport()");

        // The import path never marks this result failed; it either returns it as successful or
        // throws.
        ImportTransformationResult result = new ImportTransformationResult(true);

        if (stageVideoFile) {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {
                File masterFile = assetWrapper.getMasterFile();

                GetNamedContentAreasMapTask task = new GetNamedContentAreasMapTask();
                TaskRequest request = new TaskRequest(resources.getStorageContext());
                TaskResult taskResult = task.execute(request, resources.getSecuritySession());

                Map<String, String> contentAreas = (Map<String, String>) taskResult.getResultObject();
                String stagingDir = contentAreas.get("VIDEO_FILE_STAGING_AREA");

                File stagingDirFS = new File(stagingDir);
                if (!stagingDirFS.isDirectory()) {
                    log.debug("Video Staging Directory does not exist. Trying to create directory "
                            + stagingDir);
                    // forceMkdir also creates missing parent directories and throws IOException if
                    // it cannot, which is turned into a BaseTeamsException below.
                    FileUtils.forceMkdir(stagingDirFS);
                }

                // The copy keeps the master's file name; for staging directory /stage and master
                // a.mov the target is /stage/a.mov.
                File stagingFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(stagingDir + File.separatorChar
                        + masterFile.getName()));

                com.eldanex.common.io.FileUtils.copyFile(masterFile, stagingFile, true);
            } catch (IOException io) {
                log.error("Unable to copy video file to staging area: " + io);
                // IO failures during import are rethrown with an empty message key, unlike export,
                // which uses STAGING_FAILED.
                throw new BaseTeamsException("", io.getMessage(), io);
            }
        }

        log.trace("<<transformAssetForImport()");

        return result;
    }

    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
        String stageFile = SystemSettingTaskHelper.getSystemSetting("CONTENT",
                "CONFIG",
                "STAGE_VIDEO_CONTENT",
                "N");

        // The match is case-sensitive, so "y" or "yes" leave staging off.
        if (stageFile.equals("Y")) {
            stageVideoFile = true;
            log.debug("Video file staging is enabled");
        }
    }

    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir,
                                                              List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {

        log.trace(">>transformAssetForExport()");

        ExportTransformationResult result = new ExportTransformationResult(true);

        File masterFile = assetWrapper.getMasterFile();
        // The result points at the master file as it was before staging, not at the staged copy.
        result.setTransformedMasterContentFile(masterFile);

        try {
            TransformerArgument workingDirectory = argList.get(INDEX_OF_STAGING_DIRECTORY_ARGUMENT);

            // The argument's default value is used as the directory path itself.
            String stagingDirectory = workingDirectory.getDefaultValue();

            if (log.isDebugEnabled()) {
                log.debug("Staging video to directory: "
                        + stagingDirectory);
            }

            File stagingDirFS = null;

            try {
                stagingDirFS = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(stagingDirectory));
            } catch (RuntimeException e) {
                // Runtime failures from the path check are wrapped so callers see a
                // BaseTeamsException, which the IOException handler below lets through.
                throw new BaseTeamsException("", e.getMessage(), e);
            }
            if (!stagingDirFS.isDirectory()) {
                log.debug("Video Staging Directory does not exist. Trying to create directory "
                        + stagingDirectory);
                FileUtils.forceMkdir(stagingDirFS);
            }

            masterFile = FilenameConflictUtils.verifyFilePathForDataTraversal(masterFile);
            File stagingFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(stagingDirectory + File.separatorChar
                    + masterFile.getName()));

            com.eldanex.common.io.FileUtils.copyFile(masterFile, stagingFile, true);

        } catch (IOException io) {
            // The result is marked failed but is not returned, because the exception that follows
            // replaces the normal return.
            result.setTransformationSuccessful(false);
            result.setTransformationErrorMessageKey("STAGING_FAILED");
            throw new BaseTeamsException("STAGING_FAILED", io.getMessage(), io);
        }

        log.trace("<<transformAssetForExport()");

        return result;
    }
}
