/*
 * Unsubscribes the current user from a set of collections and then removes the user's links to the
 * assets in each of them. Per-collection and per-asset outcomes are gathered in a
 * CollectionOperationResult instead of failing the whole task. Collection ids come either directly
 * from the first constructor or, in selection-context mode, from a SelectionContextTask run at the
 * start of executeTask. For each retrieved collection it checks the asset view permission and then
 * asks CheckSubscriptionStatusTask whether the collection is subscribed. It removes the collection
 * link, and only when that succeeds does it list and unlink the collection's assets. The resolved
 * id list is kept in a field, so an instance carries state from one execution to the next.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.CollectionListSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to unsubscribe collections
 */
public class UnSubscribeCollectionTask extends TeamsTask<CollectionOperationResult> {
    private static final Log log = LogFactory.getLog(UnSubscribeCollectionTask.class);
    /**
     * Ids to unsubscribe. The first constructor sets them; in selection-context mode executeTask
     * fills them in while the field is still null.
     */
    private List<TeamsIdentifier> _collectionIdentifiers;
    /**
     * Non-null only in selection-context mode. While it is set, validateRequestAndParameters skips
     * the id check, and executeTask does that check after resolving the ids.
     */
    private CollectionListSelectionContext _selectionContext;
    /**
     * Zero is the default for the explicit-id mode. The page index and size are not used when
     * listing assets inside each unsubscribed collection.
     */
    private Integer _pageIndex = new Integer(0);
    private Integer _pageSize = new Integer(0);

    public UnSubscribeCollectionTask(List<TeamsIdentifier> collectionIdentifiers) {
        this._collectionIdentifiers = collectionIdentifiers;
    }

    /**
     * Selection-context mode. The page index and size apply to resolving the context only, not to
     * the per-collection asset listing.
     */
    public UnSubscribeCollectionTask(CollectionListSelectionContext context, Integer pageIndex, Integer pageSize) {
        this._selectionContext = context;
        this._pageIndex = pageIndex;
        this._pageSize = pageSize;
    }

    /** {@inheritDoc} */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // In selection-context mode the ids are not known yet, so the check waits until
        // executeTask has resolved them.
        if (_selectionContext == null) {
            this.validateCollectionParameters(request, session);
        }
    }

    protected void validateCollectionParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // A null list and an empty list are both rejected with the same error.
        if (_collectionIdentifiers != null && !_collectionIdentifiers.isEmpty()) {
            return;
        } else {
            throw new BaseTeamsException("ComponentMsg65546", "No collection(s) specified");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected TaskResult<CollectionOperationResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        CollectionOperationResult operationResult = new CollectionOperationResult();
        // Resolution runs only while the id list is still null, so a second execute call reuses
        // the ids resolved the first time.
        if (_selectionContext != null && _collectionIdentifiers == null) {
            SelectionContextTask selectionContextTask = new SelectionContextTask(_selectionContext, Long.valueOf(_pageIndex.longValue()), Long.valueOf(_pageSize.longValue()));
            List<TeamsIdentifier> collectionIdList = selectionContextTask.execute(request, session).getResultObject();
            // A null or empty resolution leaves the id list null, so the validation call below
            // throws the no-collections error.
            if (collectionIdList != null && collectionIdList.size() > 0) {
                _collectionIdentifiers = new ArrayList<TeamsIdentifier>(collectionIdList.size());
                for (TeamsIdentifier id : collectionIdList) {
                    // Each id is rebuilt from its string form into a new TeamsIdentifier.
                    _collectionIdentifiers.add(new TeamsIdentifier(id.asString()));
                }
            }
        }
        // This check is repeated here because the selection-context path reaches this point
        // without any earlier id check.
        validateCollectionParameters(request, session);
        // Get uoid for current logged in user
        TeamsIdentifier sourceIdentifier = CollectionHelper.getUoidForCurrentLoggedInUser(request, session);
        // Fetches the entities for the requested ids. A null or empty reply sends every requested
        // id to the not-found branch at the end.
        List<CollectionEntity> userCollectionEntity = CollectionStorageManager.getInstance().retrieveCollections(_collectionIdentifiers, session, request.getStorageContext());
        if (userCollectionEntity != null && userCollectionEntity.size() > 0) {
            for (CollectionEntity collectionEntity : userCollectionEntity) {
                TeamsIdentifier collectionId = collectionEntity.getCollection().getId();
                if (!_collectionIdentifiers.contains(collectionId)) {
                    operationResult.appendCollectionError(collectionId, CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
                }
            }
            // loop through and un-subscribe each collection
            for (CollectionEntity collectionEntity : userCollectionEntity) {
                log.debug("Un-Subscribing collection with id : " + collectionEntity.getCollection().getId());
                // Unsubscribing requires the asset view permission on the collection's access
                // control descriptor. Without it the collection is reported as
                // OPERATION_NOT_ALLOWED and no link is removed.
                boolean hasViewPermission = collectionEntity.getCollection().getAccessControlDescriptor().hasPermission("text.collection.permission.AssetViewPermission");
                if (hasViewPermission) {
                    // check if collection is subscribed
                    CheckSubscriptionStatusTask checkSubscriptionTask = new CheckSubscriptionStatusTask(collectionEntity.getCollection().getId());
                    Boolean isCollectionSubscribed = checkSubscriptionTask.execute(request, session).getResultObject();
                    // Only collections that are currently subscribed go on; the others are
                    // reported as COLLECTION_NOT_SUBSCRIBED.
                    if (isCollectionSubscribed) {
                        log.debug("Un-Subscribing collection with id : " + collectionEntity.getCollection().getId() + " is allowed");
                        try {
                            // Removes the link from the current user's uoid to the collection. A
                            // failure records ERROR_WHILE_COLLECTION_UNSUBSCRIPTION, and the
                            // collection is not added to the valid ids.
                            CollectionHelper.validateAndRemoveLink(sourceIdentifier, collectionEntity.getCollection().getId(), request.getStorageContext(), session);
                            isCollectionSubscribed = false;
                            operationResult.addValidCollectionId(collectionEntity.getCollection().getId());
                            log.debug("The collection link was successfully deleted");
                        } catch (BaseTeamsException e) {
                            isCollectionSubscribed = true;
                            operationResult.appendCollectionError(collectionEntity.getCollection().getId(), CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_UNSUBSCRIPTION);
                        }
                        // The flag now means the collection link is still in place, so the assets
                        // are unlinked only after the collection link was removed.
                        if (!isCollectionSubscribed) {
                            log.debug("Un-Subscribing assets present in collection  with id : " + collectionEntity.getCollection().getId());
                            AssetFilterRequest filterRequest = new AssetFilterRequest();
                            AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
                            // The asset listing always uses zero page values, as in the
                            // explicit-id mode, so every asset of the collection is listed.
                            RetrieveAssetIdsFromCollectionTask retrieveAssetIdsFromCollectionTask = new RetrieveAssetIdsFromCollectionTask(collectionEntity.getCollection().getId(), 0, 0, assetDataLoadRequest,
                                    filterRequest, null);
                            // A null list skips asset unlinking without recording any error.
                            List<AssetIdentifier> assetIds = retrieveAssetIdsFromCollectionTask.execute(request, session).getResultObject();
                            if (assetIds != null) {
                                List<TeamsIdentifier> erroredAssetIds = new ArrayList<TeamsIdentifier>();
                                for (TeamsIdentifier assetId : assetIds) {
                                    // un subscribe assets
                                    try {
                                        log.debug("Un-Subscribing asset " + assetId);
                                        // Each asset is handled on its own. A failure is logged,
                                        // reported against that asset with
                                        // ERROR_WHILE_COLLECTION_ASSET_UNSUBSCRIPTION, and does
                                        // not stop the remaining assets. The collection stays
                                        // among the valid ids because its link is already gone.
                                        unSubscribeAsset(sourceIdentifier, assetId, request, session);
                                    } catch (Throwable t) {
                                        log.error("Exception while un-subscribing asset : " + t, t);
                                        operationResult.appendError(new AssetIdentifier(assetId.asString()), CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_ASSET_UNSUBSCRIPTION);
                                        erroredAssetIds.add(assetId);
                                    }
                                }
                            }
                        }
                    } else {
                        log.debug("Collection with id : " + collectionEntity.getCollection().getId() + " is not subscribed");
                        operationResult.appendCollectionError(collectionEntity.getCollection().getId(), CollectionConstants.ERROR.COLLECTION_NOT_SUBSCRIBED);
                    }
                } else {
                    log.debug("Un-Subscribing collection with id : " + collectionEntity.getCollection().getId() + " is not allowed");
                    operationResult.appendCollectionError(collectionEntity.getCollection().getId(), CollectionConstants.ERROR.OPERATION_NOT_ALLOWED);
                }
            }
        } else {
            log.debug("No collection(s) found for subscription");
            // When nothing was retrieved, each requested id is marked COLLECTION_NOT_FOUND, and
            // the task still returns normally.
            for (TeamsIdentifier collectionId : _collectionIdentifiers) {
                operationResult.appendCollectionError(collectionId, CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
            }
        }
        log.trace("<<executeTask()");
        // Failures for single collections or assets travel inside the operation result rather than
        // being thrown.
        TaskResult<CollectionOperationResult> result = new TaskResult<CollectionOperationResult>();
        result.setResultObject(operationResult);
        return result;
    }

    /**
     * Uses the same validateAndRemoveLink helper as the collection step, with the asset id as the
     * link target.
     */
    private void unSubscribeAsset(TeamsIdentifier sourceIdentifier, TeamsIdentifier assetIdentifier, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        CollectionHelper.validateAndRemoveLink(sourceIdentifier, assetIdentifier, request.getStorageContext(), session);
        log.debug("The asset link was successfully deleted");
    }

}
