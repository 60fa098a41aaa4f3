/*
 * Applies approval statuses pulled from Hightail to the review job's assets, then links those
 * assets to the running job. The bulk sync task receives the whole approval-status list.
 * Afterwards, the asset ids found on the entries are saved against the job named by the otmmJobId
 * parameter. A BaseTeamsException from either task sets SYNC_STATUS to PARTIAL_COMPLETED in the
 * context before it is rethrown.
 */
package com.weldero.server.job.step.reviewjob;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.AssetsSyncStatus;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.reviewjob.task.BulkSyncAssetApprovalStatusFromHightailTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.SaveJobAssetsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetAssetApprovalStatusStep extends AbstractBaseStep {

  private static final Log log = LogFactory.getLog(SetAssetApprovalStatusStep.class);

  @Override
  protected StepStatus executeBaseStep(JobData jobData,  JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
    log.trace(">>executeBaseStep");
    try{
      ReviewJobHightailSyncState reviewJobHightailSyncState = (ReviewJobHightailSyncState) getDataFromContext("{reviewJobHightailSyncState}", jobContext);

      // Nothing happens when the state or its approval list is missing. An empty list still runs
      // the bulk task but saves no job assets.
      if(reviewJobHightailSyncState != null && reviewJobHightailSyncState.getNewApprovalStatusList() != null){
        BulkSyncAssetApprovalStatusFromHightailTask bulkSyncAssetApprovalStatusFromHightailTask = new BulkSyncAssetApprovalStatusFromHightailTask(reviewJobHightailSyncState.getReviewJobId(), reviewJobHightailSyncState.getNewApprovalStatusList());
        bulkSyncAssetApprovalStatusFromHightailTask.execute(getTaskRequest(), securitySession);

        // The parameter must be a Long when present. If it is absent, the bulk sync has still run
        // but the asset save below is skipped.
        Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");
        List<AssetIdentifier> assetIdentifiers = new ArrayList<AssetIdentifier>();
        List<HightailFileData> approvalStatusList = reviewJobHightailSyncState.getNewApprovalStatusList();
        for(HightailFileData hightailFileData : approvalStatusList){
          // Entries without a linked review job file or asset id are still passed to the bulk task
          // but are not recorded on the job.
          if(hightailFileData.getReviewJobHightailFile() != null && hightailFileData.getReviewJobHightailFile().getAssetId() != null){
            assetIdentifiers.add(hightailFileData.getReviewJobHightailFile().getAssetId());
          }
        }

        if(otmmJobId != null && assetIdentifiers.size() > 0){
          SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(otmmJobId, assetIdentifiers);
          saveJobAssetsTask.execute(getTaskRequest(), securitySession);
        }
      }
    }catch(BaseTeamsException bte){
      setDataToContext("SYNC_STATUS", AssetsSyncStatus.PARTIAL_COMPLETED.name(), jobContext);
      throw bte;
    }

    log.trace("<<executeBaseStep");
    return StepStatus.COMPLETED;
  }

}
