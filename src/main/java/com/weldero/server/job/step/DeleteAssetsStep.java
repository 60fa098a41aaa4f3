/*
 * Deletes the assets named by a job-context value, but first locks them and deletes only those
 * whose lock succeeded. The value read through the configured assetIds key may be a
 * ListContextWrapper of identifiers, or any single object whose string form is taken as one id.
 * Both tasks run with the step's shared TaskRequest and security session. The step reports
 * COMPLETED whether or not any asset was deleted.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteAssetsStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory
	.getLog(DeleteAssetsStep.class);

	private String assetIds;

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		
		log.trace(">>executeBaseStep()");
		
		Object assetIdsObject = getDataFromContext(assetIds, jobContext);
		List<AssetIdentifier> assetIdList = null;
		if (assetIdsObject instanceof ListContextWrapper) {
			@SuppressWarnings("unchecked")
			ListContextWrapper<AssetIdentifier> listContextWrapper = (ListContextWrapper<AssetIdentifier>) assetIdsObject;
			assetIdList = listContextWrapper.getListData();
		} else {
			// Any value that is not a wrapper becomes a one-element list; for example, a stored
			// string id yields a single AssetIdentifier built from it.
			assetIdList = new ArrayList<AssetIdentifier>();
			assetIdList.add(new AssetIdentifier(assetIdsObject.toString()));
		}

		if (assetIdList != null && assetIdList.size() > 0) {

			LockAssetsTask lockAssetsTask = new LockAssetsTask(assetIdList
					.toArray(new AssetIdentifier[0]));

			TaskRequest request = this.getTaskRequest();
			// Locking continues past assets that fail, so one failed lock does not stop the rest.
			// The action stays set on the shared request object, which the delete task then also
			// uses.
			request
					.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);

			TaskResult<BulkAssetResult> taskResult = lockAssetsTask.execute(
					request, securitySession);

			BulkAssetResult bulkAssetResult = (BulkAssetResult) taskResult.getResultDetails();

			// only the assets that could be locked are deleted
			if (bulkAssetResult != null) {

				List<AssetIdentifier> successfulAssetIds = bulkAssetResult
						.getSuccessfulObjects();

				DeleteAssetsTask task = new DeleteAssetsTask(successfulAssetIds);

				task.execute(request, securitySession);
			}
		}
		
		log.trace("<<executeBaseStep()");
		
		return StepStatus.COMPLETED;
	}

	public String getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(String assetIds) {
		this.assetIds = assetIds;
	}
}
