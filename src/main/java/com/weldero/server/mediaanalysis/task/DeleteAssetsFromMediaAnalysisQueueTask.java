/*
 * Deletes media analysis queue rows selected by an identifier list, by a status, or by both, and
 * reports the outcome as a BulkAssetResult code. The deletion itself is delegated to the storage
 * manager. Status-based deletion is limited to COMPLETED or ERROR. Without a status an identifier
 * list is required.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteAssetsFromMediaAnalysisQueueTask extends TeamsTask<BulkAssetResult> {

    private static final Log log = LogFactory.getLog(DeleteAssetsFromMediaAnalysisQueueTask.class);

    private List<TeamsNumberIdentifier> queueIdentifierList;
    /**
     * Null when the list-only constructor is used.
     */
    private MediaAnalysisQueueStatus status;

    public DeleteAssetsFromMediaAnalysisQueueTask(List<TeamsNumberIdentifier> queueIdentifierList, MediaAnalysisQueueStatus status) {
        this.queueIdentifierList = queueIdentifierList;
        this.status = status;
    }

    public DeleteAssetsFromMediaAnalysisQueueTask(List<TeamsNumberIdentifier> queueIdentifierList) {
        this.queueIdentifierList = queueIdentifierList;
    }

    public DeleteAssetsFromMediaAnalysisQueueTask(MediaAnalysisQueueStatus status) {
        this.status = status;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // When a status is set the identifier list is not checked and may be null.
        if (status != null) {
            super.assertParameter("Status ",
                    status == MediaAnalysisQueueStatus.COMPLETED || status == MediaAnalysisQueueStatus.ERROR,
                    "Allowed only Error or Completed status");
        } else {
            super.assertListNotEmpty("queueIdList", this.queueIdentifierList);
        }
    }

    @Override
    protected TaskResult<BulkAssetResult> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>DeleteAssetsFromMediaAnalysisQueueTask");
        // Both values are passed as given, so either may be null depending on the constructor
        // used; the returned count drives the result code.
        Integer successCount = MediaAnalysisStorageManager.getInstance().deleteAssetsFromQueue(this.queueIdentifierList,
                status, request.getStorageContext());
        BulkAssetResult result = new BulkAssetResult();
        // Code 0 means status-only deletion or every listed id deleted, 1 means some deleted, and
        // 2 means none; e.g. 3 ids with a count of 2 give 1, and a count of 0 gives 2. When both a
        // list and a status are given, the count is compared to the list size.
        if ((queueIdentifierList == null && status != null) || (queueIdentifierList.size() == successCount)) {
            result.setResultCode(0);
        } else if (successCount > 0) {
            result.setResultCode(1);
        } else {
            result.setResultCode(2);
        }
        TaskResult<BulkAssetResult> taskResult = new TaskResult<>();
        taskResult.setResultObject(result);
        log.debug("<<<DeleteAssetsFromMediaAnalysisQueueTask");
        return taskResult;
    }

}
