/*
 * Moves the output files of a transcode job into a working directory and returns the last file
 * moved. moveTranscodedResults asks the transcode service for the job's VideoContent for this
 * asset. For each proxy VideoData in it, moveFile copies the file at its essence location and name
 * into the target directory, then deletes the source. moveFile picks a unique name when the target
 * name is already taken. The three fields are package-visible, so MoveExportTranscodeResultsTask
 * can read them and change the working area before the move.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.helper.VideoContent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task used to move transcoded video results to the working folder.
 *
 */
public class MoveTranscodeResultsTask extends TeamsTask<File> {

    private static Log log = LogFactory.getLog(MoveTranscodeResultsTask.class);

    /**
     * Target directory for the moved files; all three fields are set by the constructor and must
     * be non-null per validateRequestAndParameters.
     */
    File workingArea;
    String transcodeJobId;
    AssetIdentifier assetId;

    public MoveTranscodeResultsTask(File workingArea, AssetIdentifier assetId, String transcodeJobId) {
        this.workingArea = workingArea;
        this.transcodeJobId = transcodeJobId;
        this.assetId = assetId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        super.assertParameterNotNull("workingArea", workingArea);
        super.assertParameterNotNull("transcodeJobId", transcodeJobId);
        super.assertParameterNotNull("assetId", assetId);
    }

    /**
     * Moves the transcode job's results into the working area.
     */
    @Override
    protected TaskResult<File> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        TaskResult<File> taskResult = new TaskResult<File>();
        taskResult.setResultObject(moveTranscodedResults(transcodeJobId, workingArea, session));

        return taskResult;
    }

    protected File getWorkingDir() {
        return null;
    }

    /**
     * Move the transcoded results of a transcode job to the given working directory.
     * @param transcodeJobId
     * @param workingDir
     * @param securitySession
     * @return the last moved file, or null if nothing was moved
     * @throws BaseTeamsException
     */
    protected File moveTranscodedResults(String transcodeJobId, File workingDir, SecuritySession securitySession)
            throws BaseTeamsException {
        File file = null;
        try {
            VideoContent videoTranscodeObject = TranscodeService.getTranscodeClass().retrieveVideoData(transcodeJobId, this.assetId.asString(), securitySession);
            // A null or empty proxy list is only logged as an error, not thrown, and the method
            // then returns null.
            if (videoTranscodeObject.getVideoProxyData() != null && videoTranscodeObject.getVideoProxyData().size() > 0) {
                // Each move overwrites file, so with several proxies every file is moved but only
                // the last one's destination is returned.
                for (VideoData videoData : videoTranscodeObject.getVideoProxyData()) {

                    File inputFile = new File(videoData.getDigitalEssenceLocation(), videoData.getDigitalEssenceName());
                    // Only the source's bare name is kept, so source /tmp/out/x.mp4 with working
                    // dir /work gives /work/x.mp4 before any conflict renaming.
                    File outputFile = new File(workingDir.getAbsolutePath(), inputFile.getName());

                    file = moveFile(inputFile, outputFile);
                }
            } else {
                log.error("No output file is generated from transcode server for transcode job id : " + transcodeJobId);
            }
        } catch (Exception e) {
            throw new BaseTeamsException("Error while Retrieving output file", "Error while Retrieving output file", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("MoveVideoTranscodeResultsAction>>  workingArea " + workingArea.getAbsolutePath() + " jobId " + transcodeJobId + " AssetId " + assetId.asString());
        }

        return file;
    }

    private File moveFile(File sourceFile, File outputFile) throws BaseTeamsException {

        log.info("InputFile: " + sourceFile.getAbsolutePath() + " OutputFile: " + outputFile.getAbsolutePath());
        try {
            // On a name clash the new name comes from FilenameConflictUtils, given all file names
            // already in the target directory; that utility decides the exact form.
            if (outputFile.exists()) {
                log.debug("File already exists with same name:" + outputFile.getAbsolutePath());
                //if another file exists with the same name then we will need to generate a unique name and then rename the outputFile
                String outputFileUniqueName = FilenameConflictUtils.generateUniqueFilename(outputFile.getName(),
                        FilenameConflictUtils.collectFilenames(outputFile.getParentFile()));
                log.debug("Unique file name generated for the output file:" + outputFileUniqueName);
                outputFile = new File(outputFile.getParent() + File.separator + outputFileUniqueName);
            }
            // The copy comes first and the delete after, so an IOException here leaves the source
            // in place and surfaces as COULD_NOT_COPY.
            FileUtils.copyFile(sourceFile, outputFile, true);
        } catch (IOException e) {
            throw new BaseTeamsException("COULD_NOT_COPY", "Could not copy files source: "
                    + sourceFile.getName()
                    + " destination:"
                    + outputFile.getName(), e);
        }
        // A failed delete is only logged, so the source and its copy both remain and the
        // destination is still returned.
        if (sourceFile != null && sourceFile.exists()) {
            if (sourceFile.delete()) {
                log.debug("Deleted transformed file ..." + sourceFile.getName() + " after move/copy to " + outputFile.getAbsolutePath());
            } else {
                log.error("Error while cleaning transformed file ..." + sourceFile.getName() + " after move/copy to " + outputFile.getAbsolutePath());
            }
        }
        // Returns the destination actually written, which may be the renamed one rather than the
        // path first requested.
        return outputFile;
    }
}
