/*
 * Picks the next Hightail sync category for a review job from the pending lists in the sync state.
 * It checks new versions, then new files, then approval statuses, and returns the first non-empty
 * one, or COMPLETED when none applies. An optional nextSyncCategory in the context limits the
 * choice to that one category, compared case-insensitively.
 */
package com.weldero.server.job.step.reviewjob;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HightailAssetsSyncDecider extends BaseJobDecider {
  private static final Log log = LogFactory.getLog(HightailAssetsSyncDecider.class);

  @Override
  public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) throws BaseTeamsException {
    log.trace(">>executeDecider()");
    DeciderStatus deciderStatus = null;
    ReviewJobHightailSyncState reviewJobHightailSyncState = (ReviewJobHightailSyncState) getDataFromContext("{reviewJobHightailSyncState}", jobContext);
    String nextSyncCategory = (String) getDataFromContext("{nextSyncCategory}", jobContext);

    if(reviewJobHightailSyncState != null){
      // Example: with nextSyncCategory "new_files" and both the version and file lists non-empty,
      // this test fails on the category, so NEW_FILES is chosen next. With nextSyncCategory
      // NEW_FILES and an empty file list, no branch matches, and COMPLETED is returned even if
      // approval statuses are pending.
      if(reviewJobHightailSyncState.getNewFileVersionList() != null && reviewJobHightailSyncState.getNewFileVersionList().size() > 0 && (nextSyncCategory == null || "NEW_VERSIONS".equalsIgnoreCase(nextSyncCategory))) {
        deciderStatus = new DeciderStatus("NEW_VERSIONS");
      } else if(reviewJobHightailSyncState.getNewFileList() != null && reviewJobHightailSyncState.getNewFileList().size() > 0 && (nextSyncCategory == null || "NEW_FILES".equalsIgnoreCase(nextSyncCategory))) {
        deciderStatus = new DeciderStatus("NEW_FILES");
      } else if(reviewJobHightailSyncState.getNewApprovalStatusList() != null && reviewJobHightailSyncState.getNewApprovalStatusList().size() > 0 && (nextSyncCategory == null || "APPROVAL_STATUS".equalsIgnoreCase(nextSyncCategory))) {
        deciderStatus = new DeciderStatus("APPROVAL_STATUS");
      } else {
        deciderStatus = new DeciderStatus("COMPLETED");
      }
    } else {
      // A missing sync state ends the sync at once.
      deciderStatus = new DeciderStatus("COMPLETED");
    }
    // After the choice, the job is flagged as a Hightail sync job on every call, including when
    // the result is COMPLETED.
    log.debug("Sync decider status - " + deciderStatus.getStatus());
    //Mark the job as a Hightail sync job
    setDataToContext("isHigtailSyncJob", "true", jobContext);
    log.trace("<<executeDecider()");
    return deciderStatus;
  }

}
