/*
 * Fetches every version of a list of original asset ids and returns them in a TaskResult as a map
 * from each version's original id to its versions. validateRequestAndParameters rejects a null or
 * empty id list, and executeTask relies on that list being set. System administrators get all
 * versions, while other sessions get only the versions the storage manager reports as viewable.
 * When the two-argument constructor sets the flag, each asset also gets its access control
 * descriptor attached before grouping.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all versions of the given original assets, grouped by original id.
 */
public final class BatchRetrieveAssetVersionsTask extends
		TeamsTask<Map<TeamsIdentifier, List<AssetEntity>>>
{

	private static final Log log = LogFactory
			.getLog(BatchRetrieveAssetVersionsTask.class);

	private List<TeamsIdentifier> 	_originalAssetIdList;
	/**
	 * Defaults to false, so tasks built with the one-argument constructor never look up
	 * descriptors.
	 */
	private boolean 				_attachAssetSecDescriptor = false;

	public BatchRetrieveAssetVersionsTask(List<TeamsIdentifier> originalAssetIdList)
	{
		_originalAssetIdList = originalAssetIdList;
	}


	public BatchRetrieveAssetVersionsTask(List<TeamsIdentifier> originalAssetIdList, boolean attachAssetSecDescriptor)
	{
		_originalAssetIdList = originalAssetIdList;
		_attachAssetSecDescriptor = attachAssetSecDescriptor;
	}

	
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException
	{
		// Both null and empty lists are rejected, because executeTask converts the list to an
		// array without checking it.
		if(_originalAssetIdList == null || _originalAssetIdList.isEmpty())
		{
			throw new BaseTeamsException("ComponentMsg65546",
			"No original asset ids specified");
		}
	}

	/*
	 * Execute the task.
	 */
	protected TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> executeTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		Map<TeamsIdentifier, List<AssetEntity>> originalIdAssetListMap = new HashMap<TeamsIdentifier, List<AssetEntity>>();

		// The storage manager takes an array, so the list is copied into one of exactly its size.
		TeamsIdentifier originalAssetIds[] = _originalAssetIdList.toArray(new TeamsIdentifier[_originalAssetIdList.size()]);

		AssetEntity[] assetEntities = null;
		// The role decides which query runs. Administrators skip view filtering; everyone else
		// gets only versions the session may view.
		if (session.isSystemAdministrator()) {
			assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsByOriginalIdForAssets(
					originalAssetIds, true, request.getStorageContext(), session);
		} else {
			assetEntities = AssetEntityStorageManager.getInstance().getAllViewableVersionsByOriginalIdForAssets(
					originalAssetIds, true, request.getStorageContext(), session);
		}

		//lookup associate sec descriptors if needed...
		AssetIdMap assetSecDescriptorMap = null;
		if (_attachAssetSecDescriptor) {
			AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityArray(assetEntities);
			assetSecDescriptorMap = AssetEntityStorageManager.getInstance().getAssetSecDescriptorMap(ids, session, request.getStorageContext());
		}

		// place versions in map indexed by original id
		if (assetEntities != null && assetEntities.length > 0) {
			if (assetEntities != null) {
				for (AssetEntity assetEntity : assetEntities) {
					if (assetEntity != null) {

						// The map is non-null only when the flag was set. Each asset receives the
						// descriptor stored under its own asset id, cast to
						// AccessControlDescriptor.
						if (assetSecDescriptorMap != null)
							assetEntity.getAsset().setAccessControlDescriptor(
									(AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(assetEntity.getAsset().getAssetId()));

						// Grouping uses the original id held by each returned entity, not the
						// requested ids. For example, with requested ids [A, B] and returned
						// versions a1 and a2 of A, the map is {A: [a1, a2]}, and B has no key at
						// all. Null entries in the array are skipped.
						TeamsIdentifier originalId = assetEntity.getOriginalUoiId();
						List<AssetEntity> entityList = originalIdAssetListMap.get(originalId);

						if (entityList == null) {
							entityList = new ArrayList<AssetEntity>();
						}
						entityList.add(assetEntity);
						// For a key already present this stores the same list again. It matters
						// only for a newly created list.
						originalIdAssetListMap.put(originalId, entityList);
					}
				}
			}
		}

		// When no versions come back, the result holds an empty map rather than null.
		TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> result = new TaskResult<Map<TeamsIdentifier, List<AssetEntity>>>();
		result.setResultObject(originalIdAssetListMap);
		
		log.trace("<<executeTask()");
		return result;
	}


	
	/*
	 * Execute the task.
	 */
	protected TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> OLDexecuteTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		Map<TeamsIdentifier, List<AssetEntity>> originalIdAssetListMap = new HashMap<TeamsIdentifier, List<AssetEntity>>();

		TeamsIdentifier originalAssetIds[] = _originalAssetIdList.toArray(new TeamsIdentifier[_originalAssetIdList.size()]);
		// This variant always fetches all versions regardless of role and ignores the descriptor
		// flag.
		AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsByOriginalIdForAssets(
				originalAssetIds, true, request.getStorageContext(), session);

		// place versions in map indexed by original id
		if (assetEntities != null && assetEntities.length > 0) {

			// Non-administrators get the fetched array replaced by one the storage manager filters
			// and initializes for the session. This happens only when the fetch returned at least
			// one entity.
			if (!session.isSystemAdministrator())
			{
				assetEntities = AssetEntityStorageManager.getInstance().buildFilteredAndInitializedAssetEntityArray(	Arrays.asList(assetEntities), request.getStorageContext(), session);
			}

			if (assetEntities != null) {
				for (AssetEntity assetEntity : assetEntities) {
					if (assetEntity != null) {

						// Grouping works as in executeTask, keyed by each entity's own original
						// id.
						TeamsIdentifier originalId = assetEntity.getOriginalUoiId();
						List<AssetEntity> entityList = originalIdAssetListMap.get(originalId);

						if (entityList == null) {
							entityList = new ArrayList<AssetEntity>();
						}
						entityList.add(assetEntity);
						originalIdAssetListMap.put(originalId, entityList);
					}
				}
			}
		}

		TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> result = new TaskResult<Map<TeamsIdentifier, List<AssetEntity>>>();
		result.setResultObject(originalIdAssetListMap);
		
		log.trace("<<executeTask()");
		return result;
	}


}
