package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the given assets from every collection that contains them. It runs one removal per
 * asset, so that a partial result can be tied to that asset.
 */
public class RemoveAssetsFromAllCollectionsTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(RemoveAssetsFromAllCollectionsTask.class);

	private List<AssetIdentifier> _assetIds = null;

	/**
	 * Task constructor.
	 * 
	 * @param assetIds asset ids to be deleted from all collections.
	 */
	public RemoveAssetsFromAllCollectionsTask(List<AssetIdentifier> assetIds) {
		_assetIds = assetIds;
	}

	/**
	 * Task constructor.
	 * 
	 * @param assetId asset id to be deleted from all collections.
	 */
	public RemoveAssetsFromAllCollectionsTask(AssetIdentifier assetId) {
		// Wraps the single id in a one-element list. A null id becomes a list holding null, which
		// passes validation.
		_assetIds = Stream.of(assetId).collect(Collectors.toList());
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// An empty list passes validation. The lookup then finds no collections, and the loop does
		// nothing.
		if (_assetIds == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: asset id must be non null");
		}
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>DeleteAssetsFromCollectionsTask: executeTask");
		Map<AssetIdentifier, List<TeamsIdentifier>> collectionIdsMap = CollectionStorageManager.getInstance()
				.getAssetsCollectionIdsFilterByAssetIds(_assetIds, request.getStorageContext(), session);
		if (collectionIdsMap != null) {
			// Permission checks are turned off for the nested removals. The caller may not have
			// rights on every collection that holds the asset. The flag is reset to false once the
			// removals finish, whether or not one throws.
			request.setPermissionsCheckingSuppressed(true);
			try {
			for (AssetIdentifier assetId : collectionIdsMap.keySet()) {
				log.debug("Deleting Asset from collections");
				RemoveAssetsFromCollectionTask removeAssetTask = new RemoveAssetsFromCollectionTask(
						collectionIdsMap.get(assetId), Stream.of(assetId).collect(Collectors.toList()));
				TaskResult<CollectionOperationResult> removeAssetresult = removeAssetTask.execute(request,
						session);
				// if couldn't remove from all collections, throw exception
				CollectionOperationResult result = removeAssetresult.getResultObject();
				// Stops at the first asset that could not be fully removed. Assets handled earlier
				// stay removed, and later assets are not attempted.
				if (result != null && result.getResult() == CollectionOperationResult.STATUS.PARTIAL) {
					throw new BaseTeamsException("message.error.collection.unable-to-remove-collection-assets",
							"Unable to remove asset from some of the collections");
				} else if (result != null && result.getResult() == CollectionOperationResult.STATUS.ERROR) {
					throw new BaseTeamsException("message.error.collection.unable-to-remove-collection-assets",
							"Unable to remove asset from associated the collections");
				}
			}
			} finally {
				request.setPermissionsCheckingSuppressed(false);
			}
		}
		log.trace("<<<DeleteAssetsFromCollectionsTask: executeTask");
		return new TaskResult<>();
	}
}
