/*
 * Downloads newly added Hightail content for a review job into a fresh import job's working area.
 * It reads the sync state from the context, looks up the review job's Hightail space, creates an
 * import job and fetches the current user's Hightail OAuth tokens. Depending on fileCategory, it
 * then pulls either the new-version list or the new-file list into the import job's root content
 * directory. The import job is published under a different context key for each category, and the
 * space id is published every time.
 */
package com.weldero.server.job.step.reviewjob;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobHightailSpace;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.entity.HightailStorageManager;
import com.eldanex.server.reviewjob.task.RetrieveReviewJobHightailSpaceTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.reviewjob.collaborate.HightailCollaborateService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContentFromHightailStep extends AbstractBaseStep {

  private static final Log log = LogFactory.getLog(GetContentFromHightailStep.class);

  private String fileCategory = null;

  @Override
  protected StepStatus executeBaseStep(JobData jobData,  JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
    log.trace(">>executeBaseStep");
    // The sync state must already be in the context; its review job id selects the Hightail space.
    ReviewJobHightailSyncState reviewJobHightailSyncState = (ReviewJobHightailSyncState) getDataFromContext("{reviewJobHightailSyncState}", jobContext);
    RetrieveReviewJobHightailSpaceTask retrieveReviewJobHightailSpaceTask = new RetrieveReviewJobHightailSpaceTask(reviewJobHightailSyncState.getReviewJobId());
    TaskResult<ReviewJobHightailSpace> result = retrieveReviewJobHightailSpaceTask.execute(getTaskRequest(), securitySession);
    ReviewJobHightailSpace reviewJobHightailSpace = result.getResultObject();

    // The import job is created before the category is checked. It therefore exists even when
    // fileCategory matches neither value, and in that case it is never published.
    CreateImportJobTask createImportJobTask = new CreateImportJobTask();
    ImportJob importJob = createImportJobTask.execute(getTaskRequest(), securitySession).getResultObject();

    // Tokens are looked up by the session's user id, so the download runs with that user's access
    // token.
    HightailOauthTokens tokens = HightailStorageManager.getInstance().retrieveTokensById(securitySession.getUserId(), getTaskRequest().getStorageContext());

    HightailCollaborateService hightailCollaborateService = new HightailCollaborateService();
    // The two accepted values are the same strings HightailAssetsSyncDecider returns. Matching
    // here is case-sensitive, and null or any other value skips the download.
    if (fileCategory != null && fileCategory.equals("NEW_VERSIONS")) {
      log.debug("Staging new versions content into review job working area.");
      hightailCollaborateService.getContent(reviewJobHightailSpace.getId(), tokens.getAccessToken(),importJob.getRootContentDirectory(), reviewJobHightailSyncState.getNewFileVersionList());
      // New versions are stored under {checkInImportJob} and new files under {importJob}, so the
      // two flows read different import jobs.
      setDataToContext("{checkInImportJob}", importJob, jobContext);
    } else if (fileCategory != null && fileCategory.equals("NEW_FILES")) {
      log.debug("Staging new files content into review job working area.");
      hightailCollaborateService.getContent(reviewJobHightailSpace.getId(), tokens.getAccessToken(),importJob.getRootContentDirectory(), reviewJobHightailSyncState.getNewFileList());
      setDataToContext("{importJob}", importJob, jobContext);
    }

    // Set for every category, including one that matched neither branch.
    setDataToContext("spaceId", reviewJobHightailSpace.getId(), jobContext);
    log.trace("<<executeBaseStep");
    return StepStatus.COMPLETED;
  }

  public String getFileCategory() {
    return fileCategory;
  }

  public void setFileCategory(String fileCategory) {
    this.fileCategory = fileCategory;
  }

}
