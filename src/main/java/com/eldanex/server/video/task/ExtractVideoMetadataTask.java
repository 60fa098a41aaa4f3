/*
 * Asks the transcode service for the metadata of a list of video files and returns it as a
 * VideoData result. executeTask gets a VideoTranscodeServices instance from
 * TranscodeService.getTranscodeClass(). It passes the file names, the transcoder id and the
 * caller's session to extractVideoMetadataForTranscode. validateRequestAndParameters requires both
 * inputs to be non-null.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.services.VideoTranscodeServices;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extracts metadata from the video files that are to be transcoded.
 *
 */
public class ExtractVideoMetadataTask extends TeamsTask<VideoData> {

    private static Log log = LogFactory.getLog(ExtractVideoMetadataTask.class);

    /**
     * Names of the files whose metadata is wanted; only null is rejected, so an empty list is
     * passed on to the service.
     */
    private List<String> filenames;
    private String transcoderId;

    public ExtractVideoMetadataTask(List<String> filenames, String transcoderId) {
        this.filenames = filenames;
        this.transcoderId = transcoderId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("filenames", filenames);
        super.assertParameterNotNull("transcoderId", transcoderId);
    }

    @Override
    protected TaskResult<VideoData> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        VideoData videoData = null;

        try {
            log.debug("Extract video metadata transcoder id - " + transcoderId);
            VideoTranscodeServices videoTranscodeServices = TranscodeService.getTranscodeClass();
            videoData = videoTranscodeServices.extractVideoMetadataForTranscode(filenames, transcoderId, session);
        } catch (Exception e) {
            throw new BaseTeamsException(ErrorCode.VIDEO.EXTRACT_METADATA_FAILED, e.getMessage(), e);
        }

        TaskResult<VideoData> taskResult = new TaskResult<VideoData>();

        // Whatever the service returned, null included, becomes the result object unchanged.
        taskResult.setResultObject(videoData);

        log.trace(">>executeTask()");

        return taskResult;
    }

}
