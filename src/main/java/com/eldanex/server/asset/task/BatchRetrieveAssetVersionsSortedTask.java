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
 * Task for batch retrieving assets versions.
 */
public final class BatchRetrieveAssetVersionsSortedTask extends TeamsTask<List<AssetEntity>>
{
	// Log
	private static final Log log = LogFactory.getLog(BatchRetrieveAssetVersionsSortedTask.class);
	
	// The asset ID list
	private List<TeamsIdentifier> _originalAssetIdList;
	/**
	 * Nothing shown sets this flag, so the descriptor lookup below runs only if the flag is set
	 * elsewhere.
	 */
	private boolean _attachAssetSecDescriptor = false;
	private boolean _sortAscending = true;
	private String  _sortField = null;


	/**
	 * Constructor
	 * 
	 * @param originalAssetIdList The original asset Id for which all versions are to be retrieved 
	 */
	public BatchRetrieveAssetVersionsSortedTask(List<TeamsIdentifier> originalAssetIdList)
	{
		_originalAssetIdList = originalAssetIdList;
	}
	public BatchRetrieveAssetVersionsSortedTask(List<TeamsIdentifier> originalAssetIdList, String assetSortField, boolean isAscending)
	{
		_originalAssetIdList = originalAssetIdList;
		_sortAscending= isAscending;
		_sortField = assetSortField;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
        // Make sure the original asset id list is not null or empty
		if (_originalAssetIdList == null || _originalAssetIdList.isEmpty())
		{
			// Fails before execution on a null or empty list, so executeTask can call toArray
			// without a check.
			throw new BaseTeamsException("ComponentMsg65546", "No original asset ids specified");
		}
	}

	protected TaskResult<List<AssetEntity>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		

        // The resulting asset entity List to return
        List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();
		
		// Retrieve all the assets versions in the system for the given original asset id
		TeamsIdentifier[] originalAssetIds = _originalAssetIdList.toArray(new TeamsIdentifier[_originalAssetIdList.size()]);

		// Administrators get all versions, other users only the viewable ones
		AssetEntity[] assetEntities = null;
		// Administrators get every version. Other users get only versions they may view. Both
		// calls pass the sort field and direction through.
		if (session.isSystemAdministrator())
		{
		    assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsByOriginalIdForAssets(originalAssetIds,_sortField, _sortAscending,request.getStorageContext(), session);
		}
		else
		{
		    assetEntities = AssetEntityStorageManager.getInstance().getAllViewableVersionsByOriginalIdForAssets(originalAssetIds,_sortField,_sortAscending,request.getStorageContext(), session);
		}

	    AssetIdMap assetSecDescriptorMap = null;
        if(_attachAssetSecDescriptor){
            // The ids are taken before the null check on assetEntities further down.
            AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityArray(assetEntities);
            assetSecDescriptorMap = AssetEntityStorageManager.getInstance().getAssetSecDescriptorMap(ids, session, request.getStorageContext());
        }
        
        if (assetEntities != null && assetEntities.length > 0)
        {
            if (assetEntities != null)
            {
                
                for (AssetEntity assetEntity : assetEntities)
                {
                    if (assetEntity != null)
                    {
                        // Each entity gets the access descriptor mapped to its asset id. Null
                        // entries in the array are skipped.
                        if(assetSecDescriptorMap != null)
                            assetEntity.getAsset().setAccessControlDescriptor((AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(assetEntity.getAsset().getAssetId()));
                        
                        assetEntityList.add(assetEntity);
                    }
                }
            }
        }
		
		TaskResult<List<AssetEntity>> result = new TaskResult<List<AssetEntity>>();		
		result.setResultObject(assetEntityList);			
		log.trace("<<executeTask()");
		
		return result;
	}
	
	
	/**
	 * Groups the versions by original id into a map. Unlike executeTask, this method calls the
	 * storage manager without a sort field and filters per entity for non-administrators after
	 * retrieval.
	 */
	protected TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> OLDexecuteTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		
		// The resulting map of key original asset id value list of asset entities of versions
		Map<TeamsIdentifier, List<AssetEntity>> originalIdAssetListMap = new HashMap<TeamsIdentifier, List<AssetEntity>>();
		
		// Retrieve all the assets versions in the system for the given original asset id
		TeamsIdentifier[] originalAssetIds = _originalAssetIdList.toArray(new TeamsIdentifier[_originalAssetIdList.size()]);
		AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsByOriginalIdForAssets(originalAssetIds, true, request.getStorageContext(), session);
		
		if (assetEntities != null && assetEntities.length > 0)
		{
			// If a user is not a system administrator then if a User has VIEW permission on the original asset but has DOWNLOAD on some of the decendants, \
			// the child assets with download permission need to be filtered out of the resultset. Hence, \
			// for each asset entity in the list returned by the DAO, initialize filtered properties set and then 
			// filter out the assets without download permission
			if (!session.isSystemAdministrator())
			{
				// For non-administrators the filter can return null slots in place of assets that
				// were removed. Those slots are skipped below.
				assetEntities = AssetEntityStorageManager.getInstance().buildFilteredAndInitializedAssetEntityArray(Arrays.asList(assetEntities), request.getStorageContext(), session);
			}
			
			if (assetEntities != null)
			{
				for (AssetEntity assetEntity : assetEntities)
				{
					if (assetEntity != null)   /* filter returns nulls */
					{
						TeamsIdentifier originalId = assetEntity.getOriginalUoiId();
						List<AssetEntity> entityList = originalIdAssetListMap.get(originalId);
						// A new list is created the first time an original id is seen. The put
						// that follows stores it and also re-puts the existing list on later
						// visits, which has no effect.
						if (entityList == null)
						{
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
