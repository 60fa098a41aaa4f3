/*
 * Asks the transcode service for the full path of the video described by a VideoConfig and returns
 * it as a String result. The config must be non-null. Any exception from getting the service or
 * from the path call becomes a BaseTeamsException whose code and message are the same fixed text,
 * with the original exception as the cause.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.video.VideoConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets the full path to a master video file.
 *
 */
public class GetFullVideoPathTask extends TeamsTask<String> {

    private static Log log = LogFactory.getLog(GetFullVideoPathTask.class);

    private VideoConfig videoConfig = null;

    public GetFullVideoPathTask(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("videoConfig", videoConfig);
    }

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        TaskResult<String> taskResult = new TaskResult<String>();
        try {
            // The path is taken as the service returns it, with no check for null, emptiness or
            // whether the file exists.
            String fileName = TranscodeService.getTranscodeClass().getFullVideoPath(videoConfig, session);
            taskResult.setResultObject(fileName);
        } catch (Exception e) {
            throw new BaseTeamsException("Error while retrieving filename", "Error while retrieving filename", e);
        }
        return taskResult;
    }

}
