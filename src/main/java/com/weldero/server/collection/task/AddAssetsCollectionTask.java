/*
 * Adds a selection of assets to one or more collections, and can first create a new private
 * collection from a given name. executeTask loads the target collections and drops, each with an
 * error, any returned entity whose id is not in the requested list, any that already has a source
 * while a saved search is being linked, and any whose descriptor grants neither curate nor manage
 * permission. For each remaining collection it either links the saved search as the collection's
 * source, or resolves asset ids through SelectionContextTask, checks them against the collection's
 * permissions, skips ones already present and stores the rest. All outcomes go into one
 * CollectionOperationResult, and the stored ids drive subscription links and the added-assets
 * event.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AttestedContext;
import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants.ERROR;
import com.weldero.collection.CollectionError;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.collection.CollectionSource;
import com.weldero.collection.CollectionType;
import com.weldero.server.collection.entity.CollectionAssetEntity;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddAssetsCollectionTask extends TeamsTask<CollectionOperationResult>
{

    private static final Log log = LogFactory.getLog(AddAssetsCollectionTask.class);
    /**
     * Target collection ids, changed during execution: a newly created collection is appended and
     * rejected ids are removed. The lists given to the second and third constructors are used as
     * passed, not copied.
     */
    private List<TeamsIdentifier> _collectionIds;
    private SelectionContext _selectionContext;
    private TeamsNumberIdentifier _savedSearchId;
    /**
     * Asset ids resolved from the selection context, rebuilt for each collection. They stay null
     * when a saved search id is present, because resolution is skipped then.
     */
    private List<AssetIdentifier> _assetIds;
    /**
     * When not blank, a private collection with this name is created at execution time and added
     * to the targets.
     */
    private String name;

    /**
     * A singleton target list is built here, so it can take the appended id of a collection
     * created by name.
     */
    public AddAssetsCollectionTask(TeamsIdentifier collectionId, SelectionContext context)
    {
        _collectionIds = new ArrayList<TeamsIdentifier>(1);
        _collectionIds.add(collectionId);
        _selectionContext = context;
        _assetIds = null;
    }

    public AddAssetsCollectionTask(List<TeamsIdentifier> collectionIds, SelectionContext context)
    {
        _collectionIds = collectionIds;
        _selectionContext = context;
        _assetIds = null;
    }

    public AddAssetsCollectionTask(String name, List<TeamsIdentifier> collectionIds, SelectionContext context)
    {
        this.name = name;
        _collectionIds = collectionIds;
        _selectionContext = context;
        _assetIds = null;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException  {
        // Only the selection context is required up front; the collection ids are checked after an
        // optional collection has been created, since that step can supply them.
        super.assertParameterNotNull("Selection Context", _selectionContext);
    }

    @Override
    protected TaskResult<CollectionOperationResult> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. - AddAssetsCollectionTask");

        // Collects errors and valid ids for every collection and asset; it is returned even when
        // every collection is rejected.
        CollectionOperationResult operationResult = new CollectionOperationResult();
        CollectionOperationResult validateResult=null;

        // A saved search id switches the task from adding assets to linking the search as the
        // collection source.
        if (_selectionContext instanceof SearchSelectionContext) {
            _savedSearchId = ((SearchSelectionContext)_selectionContext).getSavedSearchId();
        }
        // Example: name "Trip" with targets [c1] creates private collection c3, so the targets
        // become [c1, c3]. Without any ids, a new one-element list holds c3 alone.
        if (StringUtils.isNotBlank(name)) {
            Collection collection = new Collection();
            collection.setName(name);
            collection.setCollectionType(CollectionType.PRIVATE);
            CreateCollectionTask createTask = new CreateCollectionTask(collection, null);
    	    collection = createTask.execute(request, session).getResultObject();
    	    if (collection.getId() != null && _collectionIds != null) {
    	    	_collectionIds.add(collection.getId());
    	    }
    	    else if(collection.getId() != null && _collectionIds == null) {
    	    	_collectionIds = new ArrayList<TeamsIdentifier>(1);
    	    	_collectionIds.add(collection.getId());
    	    }
        }
        // Placed after the creation step, so a null id list is accepted only when a name produced
        // a new collection.
        super.assertParameterNotNull("Collection Ids", _collectionIds);
        List<CollectionEntity> collectionEntities = CollectionStorageManager.getInstance().retrieveCollections(_collectionIds, CollectionHelper.LevelOfDetail.FULL.getPrompt(), session, request.getStorageContext());

        List<CollectionEntity> validCollectionEntities = new ArrayList(collectionEntities.size());

        // Only entities that pass all three checks reach the second loop; a rejected id is also
        // removed from the target list.
        for (CollectionEntity collectionEntity : collectionEntities) {
            if (!_collectionIds.contains(collectionEntity.getEntityId())) {
                operationResult.appendCollectionError(collectionEntity.getEntityId(), ERROR.COLLECTION_NOT_FOUND);
                _collectionIds.remove(collectionEntity.getEntityId());
                continue;
            }
            // A saved search can be linked only to a collection without a source. Already sourced
            // collections are rejected here, so in the loop below only NONE-sourced collections
            // see a saved search id.
            if ((collectionEntity.getCollection().getCollectionSource() != CollectionSource.NONE) && (_savedSearchId != null)){
                operationResult.appendCollectionError(collectionEntity.getEntityId(), ERROR.OPERATION_NOT_ALLOWED);
                _collectionIds.remove(collectionEntity.getEntityId());
                continue;
            }
            // Either permission is enough; a collection whose descriptor has neither is rejected
            // with OPERATION_NOT_ALLOWED.
            if (!(collectionEntity.getCollection().getAccessControlDescriptor().hasPermission("text.collection.permission.AssetCuratePermission") ||
                    collectionEntity.getCollection().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.CollectionManagePermission"))) {
                    operationResult.appendCollectionError(collectionEntity.getEntityId(), ERROR.OPERATION_NOT_ALLOWED);
                _collectionIds.remove(collectionEntity.getEntityId());
                continue;
            }
            validCollectionEntities.add(collectionEntity);
        }

        // The current user's identifier, used as the source of subscription links and for the
        // subscription check when the event is sent.
        TeamsIdentifier sourceId = CollectionHelper.getUoidForCurrentLoggedInUser(request, session);
        // Retrieve asset ids from search context and create collection entity for asset for all collections
        for (CollectionEntity collectionEntity : validCollectionEntities) {

            // Asset ids doesn't come from collection context then get asset ids from search context
            AttestedContext attestedContext = null;
            // Assets are resolved again for each collection, because the augmented permissions set
            // on the shared request depend on that collection.
            if (_selectionContext != null && _savedSearchId == null ) {
                attestedContext = _selectionContext.getAttestedContext();
                AccessControlDescriptor _augmentedAssetPermissions = null;
                // Augmented permissions are built from the collection's descriptor only when there
                // is no attested context and the user is not the owner.
                if (attestedContext == null && !collectionEntity.getCollection().getOwnerUserId().equals(session.getUserId())) {
                    _augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(collectionEntity.getCollection().getAccessControlDescriptor());
                }
                // Set on every pass, even as null, so permissions built for one collection do not
                // carry over into the next selection run.
                request.setAugmentedAssetPermissions(_augmentedAssetPermissions);

                SelectionContextTask selectionTask = new SelectionContextTask(_selectionContext);
                TaskResult<List<TeamsIdentifier>> selectionResult = selectionTask.execute(request, session);
                // An empty selection rejects only this collection with ASSET_NOT_FOUND; later
                // collections are still tried.
                List<TeamsIdentifier> assetIdsList = selectionResult.getResultObject();
                // Check for empty asset ids from selection context
                if (assetIdsList == null || assetIdsList.size() <= 0) {
                    log.warn("The selection context doesn't return any assets to add to the collection: "+collectionEntity.getCollection().getId());
                    operationResult.appendCollectionError(collectionEntity.getCollection().getId(), ERROR.ASSET_NOT_FOUND);
                    _collectionIds.remove(collectionEntity.getCollection().getId());
                    continue;
                }

                // String identifiers become asset identifiers so they can be compared with the
                // validation errors and the existing assets.
                _assetIds = new ArrayList<AssetIdentifier>();
                for (TeamsIdentifier assetId : assetIdsList) {
                    _assetIds.add(new AssetIdentifier(assetId.asString()));
                }
            }

            boolean isUpdate = false;
            List<TeamsIdentifier> successfulAssetIdList = new ArrayList<TeamsIdentifier>();

            Collection collection = collectionEntity.getCollection();
            // Linking a saved search stores the source id on the entity and saves it here, since
            // continue skips the save below.
            if (collection.getCollectionSource() == CollectionSource.NONE && _savedSearchId != null) {
                log.debug("Current Collection not associated to any context, Adding Search Id to Collection: " + collectionEntity.getEntityId());
                collection.setCollectionSource(CollectionSource.SEARCH);
                // The collection is saved right away because the continue skips the shared save at
                // the end of the loop.
                collectionEntity.setCollectionSourceId(_savedSearchId.asLong());
                isUpdate = true;
                CollectionStorageManager.getInstance().updateCollection(collectionEntity, request.getStorageContext());
                operationResult.addValidCollectionId(collectionEntity.getEntityId());
                continue;
            }


            // Collections with no resolved assets get no storage, thumbnail or event, and they are
            // not marked valid.
            if (_assetIds != null && !_assetIds.isEmpty()) {
                // To prevent duplicates insert into collection.
                Set<AssetIdentifier> assetIds = new HashSet<AssetIdentifier>(_assetIds);
                // A collection without a source becomes static (ASSET) on its first asset
                // addition, and the entity is flagged for saving.
                if (collection.getCollectionSource() == CollectionSource.NONE) {
                    log.debug("Current Collection not associated to any context, Adding Assets to Collection: " + collectionEntity.getEntityId());
                    collection.setCollectionSource(CollectionSource.ASSET);
                    isUpdate=true;
                }

                // Converting a search collection to static: the search results are taken in as
                // explicit assets, merged with the new selection, and the source id is cleared.
                if (collection.getCollectionSource() == CollectionSource.SEARCH) {

                    log.debug("Current Collection associated Saved Search, Switching to static collection: " + collectionEntity.getEntityId());
                    // Switching to static collection so retrieve all Ids form search and change the source to Asset
                    // Retrieve asset ids from saved search context

                    List<AssetIdentifier> searchResults = CollectionHelper.retrieveAssetIdsFromDynamicCollection(request, collectionEntity.getCollectionSourceId(), session);

                    // Validate assets that are being retrieved from saved search for allowed and denied permissions
                    ValidateAssetsWithCollectionPermissionsTask validateTask = new ValidateAssetsWithCollectionPermissionsTask(collection, searchResults);
                    // Search results that fail validation are reported per reason and removed from
                    // the results before merging.
                    validateResult = validateTask.execute(request, session).getResultObject();
                    if (validateResult.getErrorList() != null) {
                        List<CollectionError> errorList = validateResult.getErrorList();
                        for (CollectionError err : errorList) {
                            AssetIdentifier id = err.getAssetId();
                            List<ERROR> reasons = err.getReasons();
                            for (ERROR reason : reasons) {
                                operationResult.appendError(id, reason);
                            }
                            searchResults.remove(id);

                        }
                    }

                    // Example: new assets {a}, valid search results [b, c] gives the set {a, b, c}
                    // to store.
                    if (searchResults != null && searchResults.size() > 0) {
                        assetIds.addAll(searchResults);
                    }
                    // Clearing the source id together with the ASSET source means later additions
                    // take the static path.
                    collection.setCollectionSource(CollectionSource.ASSET);
                    collectionEntity.setCollectionSourceId(0L);
                    isUpdate=true;
                }
                else {
                    // Only the newly selected assets are validated here; each failed id is dropped
                    // from the deduplicated set.
                    ValidateAssetsWithCollectionPermissionsTask validateTask = new ValidateAssetsWithCollectionPermissionsTask(collection, _assetIds);
                    validateResult = validateTask.execute(request, session).getResultObject();
                    if (validateResult.getErrorList() != null && validateResult.getErrorList().size()>0) {
                        List<CollectionError> errorList = validateResult.getErrorList();
                        for (CollectionError err : errorList) {
                            AssetIdentifier id = err.getAssetId();
                            List<ERROR> reasons = err.getReasons();
                            for (ERROR reason : reasons) {
                                operationResult.appendError(id, reason);
                            }
                            // Removing from the set, not from _assetIds, keeps the failures out of
                            // storage while the list itself is left unchanged.
                            assetIds.remove(id);
                        }
                    }

                }

                List<AssetIdentifier> existingAssetIds = null;
                // Existing members are looked up only for static collections, so duplicates can be
                // reported rather than stored again.
                if (collection.getCollectionSource() == CollectionSource.ASSET) {
                    RetrieveAssetIdsFromCollectionTask task = new RetrieveAssetIdsFromCollectionTask(collectionEntity, 0, 0, null, null, null);
                    existingAssetIds = task.executeTask(request, session).getResultObject();
                }
                // Example: selection [a, a, b] becomes the set {a, b}; if b is already in the
                // collection it gets ASSET_ALREADY_EXISTS and only a is stored.
                List<CollectionAssetEntity> assetEntityList = new ArrayList<CollectionAssetEntity>(assetIds.size());
                // Iterate over the retrieved asset ids and create the collection asset entity
                for (AssetIdentifier teamsId : assetIds) {
                    // If asset already exist and inserted once then try to add it again then return duplicate error
                    if (existingAssetIds != null && existingAssetIds.contains(teamsId)) {
                        operationResult.appendError(teamsId, ERROR.ASSET_ALREADY_EXISTS);
                        continue;
                    }
                    CollectionAssetEntity assetEntity = new CollectionAssetEntity();
                    assetEntity.setCollectionId(collectionEntity.getEntityId());
                    assetEntity.setAssetId(new AssetIdentifier(teamsId.asString()));

                    assetEntityList.add(assetEntity);
                }

                try {
                    // Assets are stored in one batch: on success every entity counts as valid, and
                    // on a BaseTeamsException every one of them gets DATABASE_ERROR.
                    CollectionStorageManager.getInstance().addAssetsToCollection(assetEntityList, request.getStorageContext());
                    for (CollectionAssetEntity entity : assetEntityList) {
                        operationResult.addValidAssetId(entity.getAssetId());
                        successfulAssetIdList.add(entity.getAssetId());
                    }
                }
                catch(BaseTeamsException e) {
                    log.error("Error while adding assets to Collection: " + collection.getId(), e);
                    // The exception is not rethrown, so processing goes on with the thumbnail,
                    // save and event for this collection and then with the other collections.
                    for (CollectionAssetEntity entity : assetEntityList) {
                        operationResult.appendError(entity.getAssetId(), ERROR.DATABASE_ERROR);
                    }
                }

                // If collection doesn't have any thumbnail then set the first asset as new thumnail
                if (collection.getThumbnailOriginalId() == null) {
                    // Candidates come from the set, which also holds assets just reported as
                    // already present. HashSet order is unspecified, so which asset becomes the
                    // thumbnail is not fixed; the loop stops at the first task that reports
                    // success.
                    for(TeamsIdentifier selectedAsset : assetIds) {

                        SetCollectionThumbnailTask setThumbnailTask = new SetCollectionThumbnailTask(collection, new AssetIdentifier(selectedAsset.asString()));
                        // The collection entity is saved below, not by the thumbnail task
                        setThumbnailTask.setSkipSaveCollection(Boolean.TRUE);
                        TaskResult<Boolean> thumbnailResult = setThumbnailTask.execute(request, session);
                        // A successful thumbnail change marks the entity for the save below, since
                        // the thumbnail task itself skips saving.
                        if (thumbnailResult.getResultObject()) {
                            isUpdate = thumbnailResult.getResultObject();
                            break;
                        }
                    }
                }

                // One save covers the source change, the cleared source id and the thumbnail,
                // whichever of them occurred.
                if (isUpdate) {
                    CollectionStorageManager.getInstance().updateCollection(collectionEntity, request.getStorageContext());
                }

                // Only ids that were actually stored are passed on; after a database error the
                // list is empty and no links or events are made.
                sendAssetAddedToCollectionEvent(sourceId, collectionEntity, successfulAssetIdList, request, session);
                // valid collection id for which add asset is success
                operationResult.addValidCollectionId(collectionEntity.getEntityId());
            }

        }

        // The result carries only the operation result; failures are reported inside it rather
        // than thrown.
        TaskResult<CollectionOperationResult> result = new TaskResult<CollectionOperationResult>();
        result.setResultObject(operationResult);
        log.trace("<<<ExecuteTask. - AddAssetsCollectionTask");
        return result;
    }

    /**
     * Links the added assets for a subscribed user and sends the event that
     * assets were added to the collection.
     */
    private void sendAssetAddedToCollectionEvent(TeamsIdentifier sourceIdentifier, CollectionEntity collectionEntity, List<TeamsIdentifier> assetIds, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Check if the requested collection is subscribed by the Logged-in User
        CheckSubscriptionStatusTask checkSubscriptionTask = new CheckSubscriptionStatusTask(sourceIdentifier, collectionEntity.getCollection().getId());
        // The Boolean is unboxed at the check below, so it relies on the task returning a non-null
        // value.
        Boolean isCollectionSubscribed = (checkSubscriptionTask.execute(request, session).getResultObject());

        // The subscription check runs before this test, so it happens even when nothing was
        // stored.
        if (assetIds != null && assetIds.size() > 0) {
            if (isCollectionSubscribed) {
                // Create links between the user and the added assets
                for (TeamsIdentifier assetId : assetIds) {
                    CollectionHelper.validateAndCreateLink(sourceIdentifier, assetId, request.getStorageContext(), session);
                }
            }
            // Links are still created for subscribers when event generation is suppressed; only
            // the event is skipped.
            if (!isEventGenerationSuppressed()) {
                CollectionHelper.sendAddedAssetsToCollectionEvent(assetIds, collectionEntity, session);
            }
        }
    }
}
