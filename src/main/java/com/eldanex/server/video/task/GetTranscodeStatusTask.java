/*
 * Looks up the status of a transcode job by its id and returns the TranscodeStatus as the task
 * result. executeTask gets the service from TranscodeService.getTranscodeClass() and calls
 * getTranscodeStatus with the id and the caller's session. validateRequestAndParameters rejects a
 * null id beforehand. Any exception along the way is wrapped in a BaseTeamsException with
 * RETRIEVE_TRANSCODE_STATUS_FAILED, keeping the cause and its message.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.eldanex.video.transcode.services.VideoTranscodeServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets the status for a transcode job.
 *
 */
public class GetTranscodeStatusTask extends TeamsTask<TranscodeStatus> {

    private static Log log = LogFactory.getLog(GetTranscodeStatusTask.class);

    /**
     * Id of the job to query; only null is rejected, so an empty id is passed to the service as
     * is.
     */
    private String transcodeJobId;

    public GetTranscodeStatusTask(String transcodeJobId) {
        this.transcodeJobId = transcodeJobId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("transcodeJobId", transcodeJobId);
    }

    @Override
    protected TaskResult<TranscodeStatus> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask");

        TranscodeStatus transcodeStatus = null;

        try {
            log.debug("Retrieving transcode job status. Transcode Job Id: " + transcodeJobId);
            VideoTranscodeServices videoTranscodeServices = TranscodeService.getTranscodeClass();

            //Call to library. Return value is a TranscodeStatus obj.
            transcodeStatus = videoTranscodeServices.getTranscodeStatus(transcodeJobId, session);
        } catch (Exception e) {
            throw new BaseTeamsException(ErrorCode.VIDEO.RETRIEVE_TRANSCODE_STATUS_FAILED, e.getMessage(), e);
        }

        TaskResult<TranscodeStatus> taskResult = new TaskResult<TranscodeStatus>();

        // A null status from the service is passed on unchanged as the result object.
        taskResult.setResultObject(transcodeStatus);

        log.trace("<<executeTask");

        return taskResult;
    }

}
