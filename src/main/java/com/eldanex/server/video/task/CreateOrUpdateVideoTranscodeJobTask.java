/*
 * Stores a video transcode job as a task and returns that job's id as the task result. Before
 * storing, executeTask asks VideoTranscodeJobStorageManager for the single job kept for the same
 * asset id, with "IMPORT" as the second argument. It deletes that job only when its id differs
 * from the one being stored. If the ids match, the stored job is left for
 * createOrUpdateTranscodeJob to update. Every storage call uses the request's storage context.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoTranscodeJob;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateOrUpdateVideoTranscodeJobTask extends TeamsTask<String> {

    private static Log log = LogFactory.getLog(CreateOrUpdateVideoTranscodeJobTask.class);
    /**
     * Job to store; its asset id drives the lookup and its job id becomes the result, so it must
     * be set before executeTask runs.
     */
    private VideoTranscodeJob transcodeJob;

    public CreateOrUpdateVideoTranscodeJobTask(VideoTranscodeJob transcodeJob) {
        this.transcodeJob = transcodeJob;
    }

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>CreateOrUpdateVideoTranscodeJobTask");

        TaskResult<String> result = new TaskResult<String>();

        // Delete any outstanding 'import' job for the asset before creating or updating this one.
        VideoTranscodeJob job = VideoTranscodeJobStorageManager.getInstance()
                .retrieveTranscodeJobsByAssetId(transcodeJob.getAssetId(), "IMPORT",
                        request.getStorageContext());
        // A null lookup means no job is stored for the asset, so the method goes straight to the
        // store.
        if (job != null) {
            //if stored job is not the same as the job we are trying to store
            if (!Objects.equals(job.getJobId(), transcodeJob.getJobId())) {
                VideoTranscodeJobStorageManager.getInstance().deleteTranscodeJob(job.getJobId(),
                        request.getStorageContext());
            }
        }

        VideoTranscodeJobStorageManager.getInstance().createOrUpdateTranscodeJob(transcodeJob,
                request.getStorageContext());

        log.trace("<<CreateOrUpdateVideoTranscodeJobTask()");

        // The id is read from the caller's job object after the store call has returned.
        result.setResultObject(transcodeJob.getJobId());
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // executeTask dereferences the job without any check, so a null job has to be rejected
        // here.
        assertParameterNotNull("Transcode Job", transcodeJob);
    }

}
