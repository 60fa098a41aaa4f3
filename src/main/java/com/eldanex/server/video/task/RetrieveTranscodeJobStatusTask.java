/*
 * Looks up a stored transcode job by id and copies its timing, status and error fields into a
 * TranscodeStatus, which is returned as the task result.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the status of a stored transcode job
 * 
 *
 */
public class RetrieveTranscodeJobStatusTask extends 
  TeamsTask<TranscodeStatus> {

  private static Log log = LogFactory.getLog(RetrieveTranscodeJobStatusTask.class);
  
  private String jobId;

  /**
   * Constructor.
   * @param jobId - Transcode job id of the file to process.
   */
  public RetrieveTranscodeJobStatusTask(String jobId) {
    this.jobId = jobId;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
   *      com.eldanex.security.SecuritySession)
   */
  @Override
  protected TaskResult<TranscodeStatus> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    log.trace(">>RetrieveTranscodeJobStatusTask");

    TranscodeStatus status = null;
    TaskResult<TranscodeStatus> result = new TaskResult<TranscodeStatus>();
    
    // The job is read through the storage manager with the request's storage context.
    VideoTranscodeJob videoTranscodeJob = 
      VideoTranscodeJobStorageManager.getInstance().retrieveTranscodeJob(
          jobId, request.getStorageContext());
    
    // When no job comes back for the id, status stays null and the result object is null; no
    // exception is thrown.
    if (videoTranscodeJob != null) {
      status = new TranscodeStatus();
      // End time maps to the completed time, while the submit and start times, the job id, the
      // status and the error detail are copied unchanged.
      status.setCompletedTime(videoTranscodeJob.getEndTime());
      status.setErrorDetail(videoTranscodeJob.getErrorDetail());
      status.setJobId(videoTranscodeJob.getJobId());
      // Process completion is always left null here; it is not derived from the job's status.
      status.setProcessComplete(null);
      status.setStartedTime(videoTranscodeJob.getStartTime());
      status.setStatus(videoTranscodeJob.getStatus());
      status.setSubmissionTime(videoTranscodeJob.getSubmitTime());
    }
    log.trace("<<RetrieveTranscodeJobStatusTask()");
    result.setResultObject(status);
    return result;
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    // Rejects a null job id; no other input is checked.
    this.assertParameterNotNull("JobId", this.jobId);
  }
  
}
