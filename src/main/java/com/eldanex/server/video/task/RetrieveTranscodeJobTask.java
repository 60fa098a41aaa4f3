/*
 * Loads the stored transcode job with the given id and returns the whole job object as the task
 * result, unlike the status task, which copies selected fields into a TranscodeStatus.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoTranscodeJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve a transcoded job object
 * 
 *
 */
public class RetrieveTranscodeJobTask extends 
  TeamsTask<VideoTranscodeJob> {

  private static Log log = LogFactory.getLog(RetrieveTranscodeJobTask.class);
  
  /**
   * The only input; it is the key used for the storage lookup.
   */
  private String jobId;

  /**
   * Constructor.
   * @param jobId - Transcode job id of the file to process.
   */
  public RetrieveTranscodeJobTask(String jobId) {
    this.jobId = jobId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
   *      com.eldanex.security.SecuritySession)
   */
  @Override
  protected TaskResult<VideoTranscodeJob> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    log.trace(">>RetrieveTranscodeJobTask");

    // The result carries no other data; callers read the job from its result object.
    TaskResult<VideoTranscodeJob> result = new TaskResult<VideoTranscodeJob>();

    // Reads with the request's storage context. The returned job is set as the result without a
    // null check or any copying.
    VideoTranscodeJob videoTranscodeJob = VideoTranscodeJobStorageManager
        .getInstance().retrieveTranscodeJob(jobId, request.getStorageContext());

    log.trace("<<RetrieveTranscodeJobTask()");
    result.setResultObject(videoTranscodeJob);
    return result;
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    // Only the job id is validated; a null id is rejected.
    this.assertParameterNotNull("JobId", this.jobId);
  }
  
}
