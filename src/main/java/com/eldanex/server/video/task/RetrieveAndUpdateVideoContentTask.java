/*
 * Calls the configured transcode service's retrieveAndUpdateVideoData with a transcode job id, the
 * asset id as a string and a VideoData object, then returns an empty TaskResult. Anything the
 * service produces reaches the caller only through that VideoData object.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.services.VideoTranscodeServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve and update the transcoded video data.
 *
 */
public class RetrieveAndUpdateVideoContentTask extends TeamsTask {

  private static Log log = LogFactory.getLog(RetrieveAndUpdateVideoContentTask.class);

  private String transcodeJobId;
  private AssetIdentifier assetIdentifier;
  private VideoData videoData;

  /**
   * Constructor.
   * 
   * @param transcodeJobId
   *          - Transcode Job Id for the video content.
   * @param assetIdentifier
   *          - Asset Identifier of the video asset to process.
   * @param videoData
   *          - Video data to update.
   */
  public RetrieveAndUpdateVideoContentTask(String transcodeJobId, AssetIdentifier assetIdentifier, VideoData videoData)
  {
    // Stores the references as given; null values are rejected by validateRequestAndParameters.
    this.transcodeJobId = transcodeJobId;
    this.assetIdentifier = assetIdentifier;
    this.videoData = videoData;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex
   * .server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
   */
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    // All three inputs are required; the asset identifier is turned into a string for the service
    // call.
    super.assertParameterNotNull("transcodeJobId", this.transcodeJobId);
    super.assertParameterNotNull("assetIdentifier", this.assetIdentifier);
    super.assertParameterNotNull("videoData", this.videoData);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.
   * TaskRequest, com.eldanex.security.SecuritySession)
   */
  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>executeTask");

    try
    {
      log.debug("Retrieving and updating transcode data. Transcode Job Id: " + this.transcodeJobId);
      // The service implementation is looked up through TranscodeService on each execution rather
      // than held in a field.
      VideoTranscodeServices videoTranscodeServices = TranscodeService.getTranscodeClass();
      videoTranscodeServices.retrieveAndUpdateVideoData(this.transcodeJobId, this.assetIdentifier.asString(), this.videoData, session);
    } catch (Exception e)
    {
      throw new BaseTeamsException(ErrorCode.VIDEO.RETRIEVE_TRANSCODE_DATA_FAILED, e.getMessage(), e);
    }

    log.trace("<<executeTask");
    return new TaskResult();
  }

}
