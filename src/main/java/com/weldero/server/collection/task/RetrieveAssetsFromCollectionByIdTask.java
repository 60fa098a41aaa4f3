package com.weldero.server.collection.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetsFromCollectionByIdTask extends TeamsTask<List<Asset>> 
{
    private static final Log log = LogFactory.getLog(RetrieveAssetsFromCollectionByIdTask.class);
    
    /** The collection id. */
    TeamsIdentifier _collectionId;
    
    /** The list of asset identifiers. */
    List<AssetIdentifier> _assetIdList;
    
    /** The asset retrieval request. */
    AssetDataLoadRequest _dataLoadRequest;
    
    /** 
     * Constructor
     */
    public RetrieveAssetsFromCollectionByIdTask()
    {
        super();
    }

    /** 
     * Constructor
     * 
     * @param collectionId collection id
     * @param assetIdList list of asset identifiers
     * @param retrievalRequest asset retrieval request
     */
    public RetrieveAssetsFromCollectionByIdTask(TeamsIdentifier collectionId, List<AssetIdentifier> assetIdList, AssetDataLoadRequest retrievalRequest)
    {
        super();
        
        _collectionId = collectionId;
        _assetIdList = assetIdList;     
        _dataLoadRequest = retrievalRequest;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        // Both the collection id and a non-empty asset id list are required before executeTask
        // runs, so executeTask can use them without null checks.
        super.assertParameterNotNull("collectionId", _collectionId);
        super.assertListNotEmpty("assetIdList", _assetIdList);
    }

    @Override
    protected TaskResult<List<Asset>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>>ExecuteTask.- RetrieveAssetsFromCollectionByIdTask");
                       
        CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session, request.getStorageContext());
        if(collectionEntity == null)
        {
            throw new BaseTeamsException("message.error.collection.collection-does-not-exists",
                "Collection not found");
        }
        
        // get valid asset id set (means only those asset ids are in collection)
        Set<AssetIdentifier> validAssetIdSet = CollectionStorageManager.getInstance().validAssetIdsInCollection(
        _collectionId, _assetIdList, request.getStorageContext(), session);

        // prepare the array because some of the given asset ids may not belong to collection
        List<AssetIdentifier> validIdList = null;
        // Equal sizes are taken to mean every requested id is valid, and the caller's list is
        // reused as is. If the request holds duplicates, the sizes can differ even when every id
        // is valid; the filtering branch then keeps all of them.
        if(validAssetIdSet.size() == _assetIdList.size())
        {
            // all asset ids are valid
            validIdList = _assetIdList;
        }
        else
        {
            // some of the asset ids are not valid, prepare array which contains only valid asset ids
            validIdList = new ArrayList<AssetIdentifier>(validAssetIdSet.size());
            // Iterating the caller's list instead of the set keeps the request order and any
            // duplicates in the result.
            for(AssetIdentifier id: _assetIdList)
            {
                if(validAssetIdSet.contains(id))
                {
                    validIdList.add(id);
                }
                else
                {
                    log.warn("Asset [" + id.asString() + "] not found in collection [" + _collectionId + "]");
                }
            }
        }
        
        // retrieve assets of the collection and augment the assets
        List<Asset> assetList = null;   
        
        // check if there is atleast one valid asset id
        AccessControlDescriptor augmentedAssetPermissions = null;
        if(!validIdList.isEmpty())
        {
            // build augmented (allowed) permissions of collection
            if(request.getAugmentedAssetPermissions() == null)
            {
                 augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(collectionEntity, session);
                 // Stored on the request so that the shared RetrieveAssetsAndDataTask uses the
                 // collection-level permissions when it loads the assets.
                 request.setAugmentedAssetPermissions(augmentedAssetPermissions);
            }
            
            RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(validIdList.toArray(new AssetIdentifier[0]), 
                _dataLoadRequest);
            // The same request and session are passed through, so the child task sees the
            // augmented permissions set above.
            AssetEntity[] entities = retrieveDataTask.execute(request, session).getResultObject();
            Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);
            
            // always have to be assigned else NULL pointer exception is thrown while adding in to asset list
            assetList = new ArrayList<Asset>(assets.length); 
            for (Asset asset : assets)
            {
                // Null entries from the entity conversion are skipped, so the result may hold
                // fewer assets than validIdList.
                if (asset != null)
                {
                    // update collection id in asset urls
                    if(augmentedAssetPermissions != null)
                    {
                        // URLs are tagged with the collection id only when this task built the
                        // permissions itself.
                        CollectionHelper.appendCollectionIdToUrls(_collectionId, asset);
                    } 
                    
                    assetList.add(asset);
                }
            }           
        }
        else
        {
            // always have to be assigned else NULL pointer exception is thrown while adding in to asset list
            assetList = new ArrayList<Asset>(); 
        }
                        
        TaskResult<List<Asset>> taskResult = new TaskResult<List<Asset>>();
        taskResult.setResultObject(assetList);
        
        log.trace("<<<ExecuteTask. - RetrieveAssetIdsFromCollectionTask");
        return taskResult;
    }
}
