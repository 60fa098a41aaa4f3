/*
 * Deletes asset versions in two steps: RetrieveAssetVersionsTask looks up the versions of the
 * given assets, and its result object is passed as a list to DeleteAssetsTask with the "SEL_DEL"
 * mode.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiManagement;

public class ContentDeleteAssetVersionsTask extends TeamsTask<UoiManagement> {
	@SuppressWarnings("hiding")
	private static final Log log = LogFactory.getLog(ContentDeleteUoisVersionsTask.class);

	private List<AssetIdentifier> _assetIdList;


	public ContentDeleteAssetVersionsTask(List<AssetIdentifier> assetIdList) {
		_assetIdList = assetIdList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
		// nothing to validate
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>executeTask()");

		// Retrieval has to run first, because its result object is the list the delete task works
		// on.
		RetrieveAssetVersionsTask retrTask = new RetrieveAssetVersionsTask(_assetIdList);

		TaskResult retrResult = retrTask.execute(request, session);

		DeleteAssetsTask task = new DeleteAssetsTask((List)retrResult.getResultObject(), "SEL_DEL");

		// The delete task's result is returned unchanged as this task's result.
		return task.execute(request, session);
	}
}
