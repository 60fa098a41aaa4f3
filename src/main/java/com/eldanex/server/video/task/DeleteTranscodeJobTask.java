/*
 * Deletes one stored video transcode job by its id through VideoTranscodeJobStorageManager, using
 * the request's storage context. validateRequestAndParameters rejects a null id. executeTask
 * returns a null result object, with a BulkProcessingResult built from 0 as the details.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes a video transcode job in the db.
 *
 */
public class DeleteTranscodeJobTask extends TeamsTask {

    private static Log log = LogFactory.getLog(DeleteTranscodeJobTask.class);

    /**
     * Id of the job to delete, fixed at construction.
     */
    private String jobId;

    public DeleteTranscodeJobTask(String jobId) {
        this.jobId = jobId;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>DeleteTranscodeJob");

        TaskResult result = new TaskResult();
        VideoTranscodeJobStorageManager.getInstance().deleteTranscodeJob(jobId, request.getStorageContext());

        result.setResultObject(null);

        // The details are built from 0 on every run, whatever the delete call did.
        BulkProcessingResult processResult = new BulkProcessingResult(0);
        result.setResultDetails(processResult);

        log.trace("<<DeleteTranscodeJob()");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        assertParameterNotNull("JobId", jobId);
    }

}
