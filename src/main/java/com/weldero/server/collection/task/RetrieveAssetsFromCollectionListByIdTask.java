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
import com.weldero.collection.CollectionAugmentedPermissions;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetsFromCollectionListByIdTask extends TeamsTask<List<Asset>> 
{
    private static final Log log = LogFactory.getLog(RetrieveAssetsFromCollectionListByIdTask.class);
    
    /** The list of collection ids. */
    List<TeamsIdentifier> _collectionIdList;
    
    /** The list of asset identifiers. */
    List<AssetIdentifier> _assetIdList;
    
    /** The asset retrieval request. */
    AssetDataLoadRequest _dataLoadRequest;

    /** 
     * Constructor
     * 
     * @param collectionIdList list of collection identifiers
     * @param assetIdList list of asset identifiers
     * @param retrievalRequest asset retrieval request
     */
    public RetrieveAssetsFromCollectionListByIdTask(List<TeamsIdentifier> collectionIdList, List<AssetIdentifier> assetIdList, AssetDataLoadRequest retrievalRequest)
    {
        super();
        
        _collectionIdList = collectionIdList;
        _assetIdList = assetIdList;     
        _dataLoadRequest = retrievalRequest;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        // Both lists must be non-empty. Duplicate collection ids can make the count check below
        // fail, because that check compares sizes.
        super.assertListNotEmpty("collectionIdList", _collectionIdList);
        super.assertListNotEmpty("assetIdList", _assetIdList);
    }

    @Override
    protected TaskResult<List<Asset>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>>ExecuteTask.- RetrieveAssetsFromCollectionListByIdTask");
                       
        List<CollectionEntity> collectionEntityList = CollectionStorageManager.getInstance().retrieveCollections(_collectionIdList, session, request.getStorageContext());
        // Fails as a whole if any requested collection cannot be retrieved. Example: 3 ids
        // requested, 2 entities returned, so no assets are loaded at all.
        if(collectionEntityList == null || collectionEntityList.size() != _collectionIdList.size())
        {
            throw new BaseTeamsException("message.error.collection.collection-does-not-exists",
                "Collection not found");
        }
        
        // get valid asset id set for each collection (means only those asset ids are in collection)
        Set<AssetIdentifier> validAssetIdSet = new HashSet<AssetIdentifier>();
        // Filled per collection, but later lookups go through the permission map built by
        // CollectionHelper; this map is only populated here.
        Map<TeamsIdentifier, Set<AssetIdentifier>> collectionIdToValidAssetIdMap = new HashMap<TeamsIdentifier, Set<AssetIdentifier>>();
        
        for(CollectionEntity collectionEntity : collectionEntityList)
        {
            Set<AssetIdentifier> validAssetIdSetForCollection = CollectionStorageManager.getInstance().validAssetIdsInCollection(
            collectionEntity.getEntityId(), _assetIdList, request.getStorageContext(), session);
            
            // The union across all collections decides validity: an asset needs to belong to at
            // least one of the listed collections, not to all of them.
            validAssetIdSet.addAll(validAssetIdSetForCollection);
            collectionIdToValidAssetIdMap.put(collectionEntity.getEntityId(), validAssetIdSetForCollection);
        }

        // prepare the array because some of the given asset ids may not belong to collection
        List<AssetIdentifier> validIdList = null;
        // The same size shortcut as the single-collection task applies, with the union set:
        // duplicate asset ids force the filtering branch, which keeps them in request order.
        if(validAssetIdSet.size() == _assetIdList.size())
        {
            // all asset ids are valid
            validIdList = _assetIdList;
        }
        else
        {
            // some of the asset ids are not valid, prepare array which contains only valid asset ids
            validIdList = new ArrayList<AssetIdentifier>(validAssetIdSet.size());
            for(AssetIdentifier id: _assetIdList)
            {
                if(validAssetIdSet.contains(id))
                {
                    validIdList.add(id);
                }
                else
                {
                    log.warn("Asset [" + id.asString() + "] not found in collection list");
                }
            }
        }
        
        // retrieve assets of the collection and augment the assets
        List<Asset> assetList = null;   
        
        // when only single collection is being used then augment assets with single ACL
        TeamsIdentifier singleCollectionId = null;
        
        // when multiple collections are being used then each asset is augmented with ACL by appending collection id in asset's links
        Map<String, CollectionAugmentedPermissions> augmentedAssetPermissionMap = null;
        
        // check if there is atleast one valid asset id
        if(!validIdList.isEmpty())
        {
            // build augmented (allowed) permissions of the single collection
            if(collectionEntityList.size() == 1)
            {
                if(request.getAugmentedAssetPermissions() == null)
                {
                     AccessControlDescriptor augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(
                        collectionEntityList.get(0), session);
                     
                     // A null ACL leaves singleCollectionId null, so the asset URLs are not tagged
                     // with the collection id.
                     if(augmentedAssetPermissions != null)
                     {
                         // set permissions to request
                         request.setAugmentedAssetPermissions(augmentedAssetPermissions);
                         
                         // set collection id as augmented assets permissions has been created on collection level
                         singleCollectionId = collectionEntityList.get(0).getCollection().getId();
                     }
                }
            }
            // build augmented (allowed) permissions of assets as multiple collections are being used
            else
            {
                // An existing map on the request is respected; the local map then stays null, and
                // no per-asset URL tagging happens.
                if(request.getAugmentedAssetPermissionMap() == null)
                {
                     // Built only for the valid asset ids, so every entry relates to an asset that
                     // will actually be loaded.
                     augmentedAssetPermissionMap = CollectionHelper.buildFilteredAssetIdCollectionAllowedPermissionMap(
                        _collectionIdList, validAssetIdSet, session, request.getStorageContext());
                     
                     request.setAugmentedAssetPermissionMap(augmentedAssetPermissionMap);
                }
            }
            
            RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(validIdList.toArray(new AssetIdentifier[0]), 
                _dataLoadRequest);
            AssetEntity[] entities = retrieveDataTask.execute(request, session).getResultObject();
            
            // When no entities come back, the task result is an empty list.
            assetList = new ArrayList<Asset>();
            if(entities.length > 0)
            {
                Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);
                
                // always have to be assigned else NULL pointer exception is thrown while adding in to asset list
                assetList = new ArrayList<Asset>(assets.length); 
                for (Asset asset : assets)
                {
                    if (asset != null)
                    {
                        // update collection id in asset urls if single collection is used
                        if(singleCollectionId != null)
                        {
                            CollectionHelper.appendCollectionIdToUrls(singleCollectionId, asset);
                        }
                        // update collection id in asset urls if multiple collections are used
                        else if(augmentedAssetPermissionMap != null)
                        {
                            // The map is keyed by the asset id string form, not by
                            // AssetIdentifier. Assets with no entry keep their URLs unchanged.
                            CollectionAugmentedPermissions augmentedAssetPermissions = augmentedAssetPermissionMap.get(asset.getAssetId().asString());
                            if(augmentedAssetPermissions != null)
                            {
                                CollectionHelper.appendCollectionIdToUrls(augmentedAssetPermissions.getCollectionId(), asset);
                            }
                        }
                        
                        assetList.add(asset);
                    }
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
        
        log.trace("<<<ExecuteTask. - RetrieveAssetsFromCollectionListByIdTask");
        return taskResult;
    }
}
