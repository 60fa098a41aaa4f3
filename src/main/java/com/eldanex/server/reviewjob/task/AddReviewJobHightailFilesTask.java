/*
 * Stores a batch of review job Hightail file records. Validation requires the list given to the
 * constructor to be non-null. Execution wraps each record in a storage entity, copying its
 * original asset id and review job id onto it, and hands the whole batch to the storage manager in
 * a single call. The task returns an empty result.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobHightailFile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobHightailFileEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.List;

public class AddReviewJobHightailFilesTask extends TeamsTask<Void> {

  /**
   * Set by the constructor, which keeps the caller's list reference rather than a copy.
   */
  private List<ReviewJobHightailFile> reviewJobHightailFiles = null;
  
  public AddReviewJobHightailFilesTask(List<ReviewJobHightailFile> reviewJobHightailFiles) {
    this.reviewJobHightailFiles = reviewJobHightailFiles;
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    super.assertParameterNotNull("reviewJobHightailFiles", reviewJobHightailFiles);
  }

  @Override
  protected TaskResult<Void> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException {
    
    List<ReviewJobHightailFileEntity> reviewJobHightailFileEntities = new ArrayList<ReviewJobHightailFileEntity>();
    
    // An empty list builds no entities.
    if (reviewJobHightailFiles != null && reviewJobHightailFiles.size() > 0) {
      for (ReviewJobHightailFile reviewJobHightailFile : reviewJobHightailFiles) {
        ReviewJobHightailFileEntity reviewJobHightailFileEntity = new ReviewJobHightailFileEntity();
        reviewJobHightailFileEntity.setReviewJobHightailFile(reviewJobHightailFile);
        reviewJobHightailFileEntity.setOriginalAssetId(reviewJobHightailFile.getOriginalAssetId());
        reviewJobHightailFileEntity.setReviewJobId(reviewJobHightailFile.getReviewJobId());
        reviewJobHightailFileEntities.add(reviewJobHightailFileEntity);
      }
    }
    
    // Skipping the storage call for an empty batch means nothing is written, but an empty result
    // is still returned.
    if (reviewJobHightailFileEntities.size() > 0) {
      ReviewJobStorageManager.getInstance().addReviewJobHightailFiles(reviewJobHightailFileEntities, request.getStorageContext());
    }

    return new TaskResult<Void>();
  }

}
