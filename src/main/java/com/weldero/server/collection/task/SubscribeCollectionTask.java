/*
 * Subscribes the current user to collections, and to the assets inside each subscribed collection,
 * recording the outcome in a CollectionOperationResult instead of failing the whole request. The
 * ids come either from an explicit list or from one page of a selection context, which is resolved
 * into ids when the task runs. Each loaded collection is checked for view permission and for an
 * existing subscription, then linked to the user's identifier. Its assets are then fetched and
 * linked one by one. A failure at any step is recorded against the collection or asset id, and
 * processing moves on to the next item.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.CollectionListSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.MetadataModelConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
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

public class SubscribeCollectionTask extends TeamsTask<CollectionOperationResult> {

	private static final Log log = LogFactory.getLog(SubscribeCollectionTask.class);

	/**
	 * Supplied directly, or built in executeTask from the selection context; either way, it is
	 * what validation and the storage lookup use.
	 */
	private List<TeamsIdentifier> _collectionIdentifiers;
	/**
	 * Set only by the paging constructor; the id-list constructor leaves it null.
	 */
	private CollectionListSelectionContext _selectionContext;

	/**
	 * Page index and size are only used to resolve the selection context; both start at 0 for the
	 * id-list constructor.
	 */
	private Integer _pageIndex = new Integer(0);
	private Integer _pageSize = new Integer(0);

	public SubscribeCollectionTask(List<TeamsIdentifier> collectionIdentifiers) {
		_collectionIdentifiers = collectionIdentifiers;
	}

	public SubscribeCollectionTask(CollectionListSelectionContext selectionContext, Integer pageIndex,
			Integer pageSize) {
		_selectionContext = selectionContext;
		_pageIndex = pageIndex;
		_pageSize = pageSize;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// With a selection context, the id check is postponed until executeTask has resolved the
		// ids.
		if (_selectionContext == null) {
			validateCollectionParameters(request, session);
		}
	}

	protected void validateCollectionParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// A null or empty list fails with the same error, so an empty selection page also ends
		// here.
		if (_collectionIdentifiers == null || _collectionIdentifiers.isEmpty()) {
			throw new BaseTeamsException("ComponentMsg65546", "No collection id(s) specified");
		}
	}

	@Override
	protected TaskResult<CollectionOperationResult> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		CollectionOperationResult operationResult = new CollectionOperationResult();

		// Resolves the ids only when no list was supplied, which is the case for the paging
		// constructor.
		if (_selectionContext != null && _collectionIdentifiers == null) {
			SelectionContextTask selectionContextTask = new SelectionContextTask(_selectionContext,
					Long.valueOf(_pageIndex.longValue()), Long.valueOf(_pageSize.longValue()));
			// The raw cast treats whatever the selection task returns as a list of identifiers.
			List<TeamsIdentifier> collectionIdList = (List) selectionContextTask.execute(request, session)
					.getResultObject();
			if (collectionIdList != null && collectionIdList.size() > 0) {
				_collectionIdentifiers = new ArrayList<TeamsIdentifier>(collectionIdList.size());
				for (TeamsIdentifier id : collectionIdList) {
					// Each id is rebuilt from its string form into a new TeamsIdentifier before
					// use.
					_collectionIdentifiers.add(new TeamsIdentifier(id.asString()));
				}
			}
		}

		// If the selection gave no ids, the list is still null here and this call throws, so an
		// empty page ends the task with an error.
		validateCollectionParameters(request, session);

		// The identifier of the logged-in user, used as the source of every collection and asset
		// link below.
		TeamsIdentifier sourceIdentifier = CollectionHelper.getUoidForCurrentLoggedInUser(request, session);

		List<CollectionEntity> userCollectionEntity = CollectionStorageManager.getInstance()
				.retrieveCollections(_collectionIdentifiers, session, request.getStorageContext());

		if (userCollectionEntity != null && userCollectionEntity.size() > 0) {

			// Flags any loaded collection whose id is not in the requested list. Requested ids
			// that did not load get no error on this path; only the branch below, where nothing
			// loaded, marks ids as not found.
			for (CollectionEntity collectionEntity : userCollectionEntity) {
				TeamsIdentifier collectionId = collectionEntity.getCollection().getId();
				if (!_collectionIdentifiers.contains(collectionId)) {
					operationResult.appendCollectionError(collectionId, CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
				}
			}

			for (CollectionEntity collectionEntity : userCollectionEntity) {
				log.debug("Subscribing collection with id : " + collectionEntity.getCollection().getId());

				// View permission alone decides whether subscribing is allowed; other permissions
				// are not checked.
				boolean hasViewPermission = collectionEntity.getCollection().getAccessControlDescriptor()
						.hasPermission("text.collection.permission.AssetViewPermission");

				if (hasViewPermission) {

					// One status lookup per collection, so a collection the user already follows
					// gets an already-subscribed error instead of a second link.
					CheckSubscriptionStatusTask checkSubscriptionTask = new CheckSubscriptionStatusTask(
							collectionEntity.getCollection().getId());
					Boolean isCollectionSubscribed = checkSubscriptionTask.execute(request, session)
							.getResultObject();
					if (!isCollectionSubscribed) {
						log.debug("Subscribing collection with id : " + collectionEntity.getCollection().getId()
								+ " is allowed");
						try {
							// subscribe the user
							CollectionHelper.validateAndCreateLink(sourceIdentifier,
									collectionEntity.getCollection().getId(), request.getStorageContext(), session);
							// After a successful link the id is counted as valid, even if some of
							// its assets fail to subscribe later.
							isCollectionSubscribed = true;
							operationResult.addValidCollectionId(collectionEntity.getCollection().getId());
							log.debug("The collection link was successfully created");
						} catch (BaseTeamsException e) {
							// A failed link records a collection error and skips the asset step
							// for that collection.
							isCollectionSubscribed = false;
							operationResult.appendCollectionError(collectionEntity.getCollection().getId(),
									CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_SUBSCRIPTION);
						}

						// Subscribing assets present in collection
						if (isCollectionSubscribed) {

							log.debug("Subscribing assets present in collection  with id : "
									+ collectionEntity.getCollection().getId());
							AssetFilterRequest filterRequest = new AssetFilterRequest();
							AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
							// Assets are fetched with page index and size 0 and 0, the defaults of
							// the id-list constructor, whatever page of collections was selected.
							RetrieveAssetsFromCollectionTask retrieveAssetsFromCollectionTask = new RetrieveAssetsFromCollectionTask(
									collectionEntity.getCollection().getId(), 0, 0,
									assetDataLoadRequest, filterRequest, null, null);
							// Assets are read with the same request and session, so the permission
							// context of the collection lookup carries over.
							AssetList assetList = retrieveAssetsFromCollectionTask.execute(request, session)
									.getResultObject();

							// A null asset list means no assets are subscribed, but the collection
							// stays counted as valid.
							if (assetList != null) {
								List<Asset> entities = assetList.getAssets();

								// subscribe them
								for (Asset asset : entities) {
									// Read before the try so the log line has the id; the error
									// entry reads the id from the asset again.
									TeamsIdentifier assetIdentifier = asset.getAssetId();
									try {
										log.debug("Subscribing asset " + assetIdentifier);
										// Any Throwable from a single asset is caught, so one bad
										// asset does not stop the rest of the loop. Errors here
										// are recorded per asset with appendError, not per
										// collection.
										subscribeAsset(asset, sourceIdentifier, request, session);
									} catch (Throwable t) {
										// Handle all inside the inner loop and continue if any error
										log.error("Exception while subscribing asset : " + t, t);
										operationResult.appendError(asset.getAssetId(),
												CollectionConstants.ERROR.ERROR_WHILE_COLLECTION_ASSET_SUBSCRIPTION);
									}
								}
							}

						}

					} 
					else {
						log.debug("Collection with id : " + collectionEntity.getCollection().getId()
								+ " is already subscribed");
						operationResult.appendCollectionError(collectionEntity.getCollection().getId(),
								CollectionConstants.ERROR.COLLECTION_ALREADY_SUBSCRIBED);
					}

				} else {
					log.debug("Subscribing collection with id : " + collectionEntity.getCollection().getId()
							+ " is not allowed");
					operationResult.appendCollectionError(collectionEntity.getCollection().getId(),
							CollectionConstants.ERROR.OPERATION_NOT_ALLOWED);
				}
			}

		} else {
			log.debug("No collection(s) found for subscription");
			// Nothing loaded, so every requested id, resolved ones included, is marked as not
			// found.
			for (TeamsIdentifier collectionId : _collectionIdentifiers) {
				operationResult.appendCollectionError(collectionId, CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
			}

		}

		log.trace("<<executeTask()");
		TaskResult<CollectionOperationResult> result = new TaskResult<CollectionOperationResult>();
		result.setResultObject(operationResult);

		return result;
	}

	/**
	 * Links one asset to the user. Participant-model assets, CLIP subtypes and SHORTCUT content
	 * types are rejected with an exception that carries the asset id and a specific error code.
	 * The caller's loop still records only its own generic asset error for them.
	 */
	private void subscribeAsset(Asset asset, TeamsIdentifier sourceIdentifier, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		if (asset.getMetadataModelId().equals(MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT)
				|| "CLIP".equalsIgnoreCase(asset.getContentSubType())
				|| (asset.getContentType().equalsIgnoreCase("SHORTCUT"))) {

			BaseTeamsException bte = new BaseTeamsException(
					"message.error.asset.not-valid-asset-type-for-subscription",
					"Subscrition to asset of this content type is not valid");
			bte.setIdsOfFailedUnits(asset.getAssetId().asAssetIdArray());
			bte.setErrorCode(ErrorCode.ASSET.SUBSCRIBE_INVALID_ASSET_TYPE);
			throw bte;
		}

		// The target is a new TeamsIdentifier built from the asset id's string form, matching how
		// collection ids are passed to the same helper.
		CollectionHelper.validateAndCreateLink(sourceIdentifier, new TeamsIdentifier(asset.getAssetId().asString()),
				request.getStorageContext(), session);
		log.debug("The asset link was successfully created");

	}

}
