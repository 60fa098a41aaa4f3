package com.weldero.server.collection.task;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionAssetsSortCriteria;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionSource;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the asset ids of a collection.
 *  
 */
public class RetrieveAssetIdsFromCollectionTask extends TeamsTask<List<AssetIdentifier>> 
{
    private static final Log log = LogFactory.getLog(RetrieveAssetIdsFromCollectionTask.class);
   
    /** The collection id. */
    TeamsIdentifier _collectionId;
    
    /** The start index for the asset records to retrieved. */
    int _startIndex;
    
    /** The number of asset records to retrieved . */
    int _count;
       
    /** The asset data load request. */
    AssetDataLoadRequest _dataLoadRequest;
    
    /** The asset filters. */
    AssetFilterRequest _filterRequest;
    
    /** The sorting criteria for collection assets. */
    List<CollectionAssetsSortCriteria> _sortOrder;
    
    /** The collection entity. */
    CollectionEntity _collectionEntity;
    
    /** 
     * Constructor
     */
    public RetrieveAssetIdsFromCollectionTask()
    {
        super();
    }

    /** 
     * Constructor
     * 
     * @param collectionId collection id
     * @param startIndex start index for the asset records to retrieved
     * @param count number of asset records to retrieved 
     * @param retrievalRequest asset data load request
     * @param filterRequest asset filters
     * @param sortOrder sorting criteria for collection assets
     */
    public RetrieveAssetIdsFromCollectionTask(TeamsIdentifier collectionId, int startIndex, int count, 
            AssetDataLoadRequest retrievalRequest, AssetFilterRequest filterRequest, List<CollectionAssetsSortCriteria> sortOrder)
    {
        super();
        
        _collectionId = collectionId;
        _startIndex = startIndex;
        _count = count;
        
        _dataLoadRequest = retrievalRequest;
        _filterRequest = filterRequest;
        _sortOrder = sortOrder;
    }
    
    /** 
     * Constructor
     * 
     * @param collectionEntity collection entity
     * @param startIndex start index for the asset records to retrieved
     * @param count number of asset records to retrieved 
     * @param retrievalRequest asset data load request
     * @param filterRequest asset filters
     * @param sortOrder sorting criteria for collection assets
     */
    public RetrieveAssetIdsFromCollectionTask(CollectionEntity collectionEntity, int startIndex, int count, 
            AssetDataLoadRequest retrievalRequest, AssetFilterRequest filterRequest, List<CollectionAssetsSortCriteria> sortOrder)
    {
        super();
        
        _collectionEntity = collectionEntity;
        // Reads the id from the entity right away, so a null entity, or one whose collection is
        // null, throws NullPointerException here instead of reaching the existence check in
        // executeTask.
        _collectionId = _collectionEntity.getCollection().getId();
        _startIndex = startIndex;
        _count = count;
        
        _dataLoadRequest = retrievalRequest;
        _filterRequest = filterRequest;
        _sortOrder = sortOrder;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        
    }

    @Override
    protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>>ExecuteTask.- RetrieveAssetIdsFromCollectionTask");
        List<AssetIdentifier> assetIds = null;

        // The entity is loaded lazily only for the id-based constructor; the entity-based
        // constructor reuses the one it was given, so no second lookup happens.
        if(_collectionEntity == null)
            _collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session, request.getStorageContext());

        Collection collection = _collectionEntity.getCollection();
        // A missing collection is reported with the access-denied message key, so callers cannot
        // tell "absent" from "not permitted".
        if(collection == null)
        {           
            throw new BaseTeamsException("message.error.collection.access.denied", "Collection doesn't exist");
        }
        
        CollectionSource collectionSource = collection.getCollectionSource();
        
        // Only ASSET and SEARCH sources are handled; any other source leaves assetIds null, and
        // the task result then holds null rather than an empty list.
        if(collectionSource.equals(CollectionSource.ASSET))
        {
            // Static collections always pass false for the private-collection flag, so the storage
            // query never gets the private-to-logged-in-user variant from this task.
            assetIds = retrieveAssetIdsFromStaticCollection(request, false, session);
        }
        else if(collectionSource.equals(CollectionSource.SEARCH))
        {
            // Dynamic (search) collections ignore start index, count, filters and sort order; only
            // the stored source id drives the lookup.
            Long collectionSourceId = _collectionEntity.getCollectionSourceId();
            assetIds = CollectionHelper.retrieveAssetIdsFromDynamicCollection(request, collectionSourceId, session);
        }
        
        TaskResult<List<AssetIdentifier>> taskResult = new TaskResult<List<AssetIdentifier>>();
        taskResult.setResultObject(assetIds);
        
        log.trace("<<<ExecuteTask. - RetrieveAssetIdsFromCollectionTask");
        return taskResult;
    }
    
    /** 
     * Retrieves collection assets.
     * 
     * @param request task request 
     * @param isPrivateCollectionToLoggedInUser whether it is private collection to logged in user
     * @param session security session
     * 
     * @return collection asset identifiers
     * 
     * @throws BaseTeamsException base teams exception
     */
    private List<AssetIdentifier> retrieveAssetIdsFromStaticCollection
    (
            TaskRequest request, 
            boolean isPrivateCollectionToLoggedInUser, 
            SecuritySession session
    )
    throws BaseTeamsException
    {
        log.trace(">>retrieveAssetIdsFromStaticCollection");
    	// If request count is -1 then consider the batch size set in properties.
    	int childrenLimit = -1;
    	// A count of -1 means "use the configured batch size". If that setting is also -1, _count
    	// stays -1 and the storage call receives -1 unchanged. Example: with batch size 500, a
    	// request of (start 0, count -1) fetches 500 ids.
    	if(_count == -1 )
    	{
            childrenLimit = DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE; 
	    	if(childrenLimit != -1)
	        	_count = childrenLimit;
    	}
    	log.debug("Fetching asset Ids for collectionId : "+ _collectionId +", _startIndex : " + _startIndex +", _count" + _count );
        // set default sort order if no sort order is specified in request
        if(_sortOrder == null || _sortOrder.size() == 0)
        {
            _sortOrder = new ArrayList<CollectionAssetsSortCriteria>();
            CollectionAssetsSortCriteria defSortOrder = new CollectionAssetsSortCriteria();
            defSortOrder.setSortOrder(CollectionConstants.CollectionSortOrder.ASCENDING);
            defSortOrder.setSortParameter(CollectionConstants.CollectionAssetsSortField.NAME);
            _sortOrder.add(defSortOrder);
        }        
        List<AssetIdentifier> assetIds = CollectionStorageManager.getInstance().getCollectionAssetIdsWithFilters(_collectionId, _startIndex, _count, _filterRequest, 
            _sortOrder, isPrivateCollectionToLoggedInUser,
            request.getStorageContext());
        
        log.trace("<<retrieveAssetIdsFromStaticCollection");
        return assetIds;
    }
}
