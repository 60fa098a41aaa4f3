/*
 * Exposes collection operations (listing, creating, deleting, rating, publishing, promoting,
 * subscribing, thumbnails and asset membership) as a stateless session bean with both local and
 * remote views. Every method follows one pattern: it packs its arguments into a task object from
 * the collection task package, runs it through executeTask inherited from TeamsSessionBean
 * together with the caller's SecuritySession, and returns the task's result object. Some methods
 * first check isResultSuccessful and turn a failed result into a BaseTeamsException carrying a
 * message key. Others return the result object or discard the result without that check. The bean
 * holds no per-instance state, so calls need no particular order.
 */
package com.weldero.server.collection.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.CollectionListSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionAssetsSortCriteria;
import com.weldero.collection.CollectionFilters;
import com.weldero.collection.CollectionList;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.collection.interfaces.CollectionService;
import com.weldero.collection.interfaces.CollectionServiceLocal;
import com.weldero.collection.security.AccessType;
import com.weldero.server.collection.task.AddAssetsCollectionTask;
import com.weldero.server.collection.task.CreateCollectionTask;
import com.weldero.server.collection.task.DeleteCollectionTask;
import com.weldero.server.collection.task.GetCollectionPromotionsDetailsTask;
import com.weldero.server.collection.task.GetCollectionsPromotedforCurrentUserTask;
import com.weldero.server.collection.task.PromoteCollectionTask;
import com.weldero.server.collection.task.PublishCollectionTask;
import com.weldero.server.collection.task.RateCollectionTask;
import com.weldero.server.collection.task.RemoveAssetsFromCollectionTask;
import com.weldero.server.collection.task.RemoveCollectionThumbnailTask;
import com.weldero.server.collection.task.RetrieveAccessTypesTask;
import com.weldero.server.collection.task.RetrieveAssetCollectionsTask;
import com.weldero.server.collection.task.RetrieveAssetsFromCollectionByIdTask;
import com.weldero.server.collection.task.RetrieveAssetsFromCollectionListByIdTask;
import com.weldero.server.collection.task.RetrieveAssetsFromCollectionTask;
import com.weldero.server.collection.task.RetrieveCollectionThumbnailTask;
import com.weldero.server.collection.task.RetrieveCollectionsByIdTask;
import com.weldero.server.collection.task.RetrieveUserCollectionsListTask;
import com.weldero.server.collection.task.SetCollectionThumbnailTask;
import com.weldero.server.collection.task.SubscribeCollectionTask;
import com.weldero.server.collection.task.UnSubscribeCollectionTask;
import com.weldero.server.collection.task.UnpublishCollectionTask;
import com.weldero.server.collection.task.UpdateCollectionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless means the container may serve any call from any pooled instance. Each Resource entry
 * puts a short name such as jdbc/teamsdb into this bean's java:comp/env and maps it to the
 * server-wide JNDI name given in lookup. Code running in the bean's context can therefore resolve
 * the datasource, the JMS connection factory and the event destination by the short name.
 */
@Stateless
@Local({ CollectionServiceLocal.class })
@Remote({ CollectionService.class })
@Resources(value = { 
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
})
public class CollectionBean extends TeamsSessionBean implements CollectionService, CollectionServiceLocal {

	// A single static logger is shared by all pooled instances; it is the only field, and it holds
	// no per-call state.
	private static final Log log = LogFactory.getLog(CollectionBean.class);

	@Override
	public CollectionList getUserCollections(int startIndex, int count, List<CollectionSortCriteria> sortCriteria,
			CollectionFilters filters, SecuritySession session) throws BaseTeamsException {
		// Paging (startIndex, count), sort criteria and filters are handed to the task unchanged;
		// the task decides which of the session user's collections match and how the page is cut.
		RetrieveUserCollectionsListTask task = new RetrieveUserCollectionsListTask(startIndex, count,
				sortCriteria, filters);
		TaskResult<CollectionList> result = super.executeTask(task, session);
		// A failed task result becomes an exception instead of a null list, so callers of this
		// method never see a CollectionList from an unsuccessful run.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collections", "Unable to get user collections");
		}
		return result.getResultObject();
	}

	/**
	 * Get collection details by id
	 * 
	 * @param collectionId
	 * @param levelOfDetail
	 * @param session
	 * @return collection
	 * @throws BaseTeamsException
	 */
	public Collection getUserCollectionById(TeamsIdentifier collectionId, String levelOfDetail,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>getUserCollectionById");
		// The task answers with a list even though only one id is given here.
		RetrieveCollectionsByIdTask task = new RetrieveCollectionsByIdTask(collectionId, levelOfDetail);
		TaskResult<List<Collection>> result = super.executeTask(task, session);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collections", "Unable to get user collection by id");
		}
		log.debug("<<<getUserCollectionById");
		// Only the first element of the task's list is returned, so this relies on a successful
		// run producing at least one entry; an empty list would make get(0) throw
		// IndexOutOfBoundsException rather than BaseTeamsException.
		return result.getResultObject().get(0);
	}

	@Override
	public Collection createCollection(Collection collection,
			SelectionContext selectionContext, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>createCollection using selectionContext");
		// The selection context tells the task which items go into the new collection along with
		// the collection's own data.
		CreateCollectionTask task = new CreateCollectionTask(collection,
				selectionContext);
		// No isResultSuccessful check follows, so whatever result object the task left, including
		// null, is passed straight back to the caller.
		TaskResult<Collection> result = executeTask(task,
				session);
		log.trace("<<<createCollection using selectionContext");
		return result.getResultObject();
	}

	// REQUIRES_NEW makes the container suspend any caller transaction and run this call in its
	// own, committed when the method returns. The new collection therefore stays even if the
	// caller's transaction later rolls back, and a failure here rolls back only this inner
	// transaction. The body is otherwise the same as createCollection, including its trace
	// messages.
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Collection createCollectionInternal(Collection collection,
			SelectionContext selectionContext, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>createCollection using selectionContext");
		CreateCollectionTask task = new CreateCollectionTask(collection,
				selectionContext);
		TaskResult<Collection> result = executeTask(task,
				session);
		log.trace("<<<createCollection using selectionContext");
		return result.getResultObject();
	}

	@Override
	public List<AccessType> retrieveAccessTypes(SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>retrieveAccessTypes");
		RetrieveAccessTypesTask task = new RetrieveAccessTypesTask();
		// The task returns access types keyed by their numeric identifier; only the values are
		// used below.
		TaskResult<Map<TeamsNumberIdentifier,AccessType>> result = executeTask(task,
				session);			
		// This trace line is written before the success check, so it also appears when the call
		// goes on to throw.
		log.trace("<<<retrieveAccessTypes");
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collection-assets", "Unable to retrieve collection Access Types ");
		}
		// The map's keys are dropped and its values are copied into a new list, whose order is
		// whatever iteration order the task's Map implementation gives.
		return result.getResultObject().values().stream().collect(Collectors.toList());
	}

	@Override
	public AssetList getCollectionAssets(TeamsIdentifier collectionId,
			int startIndex, int count, AssetDataLoadRequest dataLoadRequest,
			AssetFilterRequest filterRequest,
			List<CollectionAssetsSortCriteria> sortOrder, AssetConstants.GroupingAttribute groupBy,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>getChildren");
		// All paging, data-load, filter, sort and grouping arguments go to the task as they are;
		// the returned AssetList is one page of the collection's assets as cut by the task.
		RetrieveAssetsFromCollectionTask task = new RetrieveAssetsFromCollectionTask(collectionId, startIndex, count, dataLoadRequest, filterRequest, sortOrder, groupBy);
		TaskResult<AssetList> result = super.executeTask(task, session);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collection-assets", "Unable to get collection Assets ");
		}
		return result.getResultObject();
	}

	@Override
	public List<Asset> getCollectionAssetsById(TeamsIdentifier collectionId, List<AssetIdentifier> assetIdList,
			AssetDataLoadRequest dataLoadRequest, SecuritySession session) throws BaseTeamsException {
		log.debug(">>getCollectionAssetsByid");
		// The asset id list narrows the result to those assets within the single collection; the
		// data-load request controls how much of each asset is filled in.
		RetrieveAssetsFromCollectionByIdTask task = new RetrieveAssetsFromCollectionByIdTask(collectionId,assetIdList,dataLoadRequest);
		// No success check is made, so a failed run yields whatever the result object holds, which
		// may be null.
		TaskResult<List<Asset>> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	@Override
	public List<Asset> getCollectionListAssetsById(List<TeamsIdentifier> collectionIdList, List<AssetIdentifier> assetIdList,
			AssetDataLoadRequest dataLoadRequest, SecuritySession session) throws BaseTeamsException {
		log.debug(">>getCollectionListAssetsById");
		// Same as getCollectionAssetsById but across several collections at once; the result is
		// one flat list of assets, again returned without a success check.
		RetrieveAssetsFromCollectionListByIdTask task = new RetrieveAssetsFromCollectionListByIdTask(collectionIdList,assetIdList,dataLoadRequest);
		TaskResult<List<Asset>> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	@Override
	public CollectionOperationResult addAssetsToCollection(String name,
			List<TeamsIdentifier> collectionIds,
			SelectionContext selectionContext,
			SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>addAssetsToCollection");
		// The name, the target collection ids and the selection context of assets all go to the
		// task. The CollectionOperationResult is returned without a success check, so callers must
		// inspect it themselves to see which collections accepted the assets.
		AddAssetsCollectionTask task = new AddAssetsCollectionTask(name, collectionIds, selectionContext);
		TaskResult<CollectionOperationResult> result = super.executeTask(task, session);
		log.debug("<<<addAssetsToCollection");
		return result.getResultObject();
	}

	@Override
	public CollectionOperationResult removeAssetsFromCollection(List<TeamsIdentifier> collectionIds, SelectionContext selectionContext,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>removeAssetsFromCollection");
		// Removal uses the same inputs as addition minus the name, and likewise leaves it to the
		// caller to read per-collection outcomes from the result.
		RemoveAssetsFromCollectionTask task = new RemoveAssetsFromCollectionTask(collectionIds, selectionContext);
		TaskResult<CollectionOperationResult> result = super.executeTask(task, session);
		log.debug("<<<removeAssetsFromCollection");
		return result.getResultObject();
	}

	@Override
	public Boolean deleteCollectionById(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>deleteCollectionById");
		// Starts false so that any outcome not matched below, such as both result lists being
		// null, reports not deleted.
		Boolean isDeleted = false;
		// The single id is wrapped in a one-element list so the same list-based
		// DeleteCollectionTask used for batch deletion can be reused.
		List<TeamsIdentifier> collectionIdList = new ArrayList<TeamsIdentifier>();
		collectionIdList.add(collectionId);
		DeleteCollectionTask task = new DeleteCollectionTask(collectionIdList);
		TaskResult<CollectionOperationResult> result = super.executeTask(task, securitySession);
		// Any failed run is reported with the does-not-exist message key, whatever the underlying
		// cause.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists", "Collection doesn't exists ");
		}
		CollectionOperationResult operationResult = result.getResultObject();
		
		// The valid list is checked first: valid list of size 1 gives true; valid list empty or
		// null with an error list of size 1 gives false; both null gives false from the initial
		// value. If both lists had one entry, the first branch wins and true is returned.
		if(operationResult.getValidCollectionList() != null && operationResult.getValidCollectionList().size() == 1) {
			isDeleted = true;
		} else if(operationResult.getErrorCollectionIdList() != null && operationResult.getErrorCollectionIdList().size() == 1) {
			isDeleted = false;
		}
		log.debug("<<<deleteCollectionById");
		return isDeleted;
	}

	@Override
	public CollectionOperationResult deleteCollection(CollectionListSelectionContext collectionListSelectionContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.debug(">>>deleteCollection");
		// The list-selection-context constructor lets one call delete many collections; the full
		// operation result is returned so callers can see both the deleted and the failed ids.
		DeleteCollectionTask task = new DeleteCollectionTask(collectionListSelectionContext);
		TaskResult<CollectionOperationResult> result = super.executeTask(task, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists", "Collection doesn't exists ");
		}
		log.debug("<<<deleteCollection");
		return result.getResultObject();
	}

	@Override
	public void  rateCollection(TeamsIdentifier collectionId, int rating, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>rateCollection");
		// The rating value is passed through unchecked; any range rule lives in the task.
		RateCollectionTask task = new RateCollectionTask(collectionId, rating);
		// The task result is discarded and no success check is made, so only exceptions thrown by
		// executeTask itself reach the caller.
		executeTask(task,securitySession);
		log.debug(">>>rateCollection");
	}

	@Override
	public Collection publishCollection(TeamsIdentifier collectionId, String brandId, Boolean forcePublish,SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>publishCollection");
		// The brand id and the forcePublish flag go to the task unchanged.
		PublishCollectionTask task = new PublishCollectionTask(collectionId, brandId, forcePublish);
		// The raw TaskResult cast makes the assignment compile as an unchecked conversion; the
		// result object is returned without a success check.
		TaskResult<Collection> result = (TaskResult)super.executeTask(task, securitySession);
		return result.getResultObject();
	}

	@Override
	public Collection unpublishCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>unpublishCollection");
		UnpublishCollectionTask task = new UnpublishCollectionTask(collectionId);
		// As with publishing, no success check is made before returning the result object.
		TaskResult<Collection> result = (TaskResult)super.executeTask(task, securitySession);
		log.debug("<<<unpublishCollection");
		return result.getResultObject();
	}

	@Override
	public Collection updateCollection(Collection collection, String brandId, String micrositeAction, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>updateCollection");
		// The brand id and micrositeAction string are forwarded as they are; what they trigger is
		// decided inside the task.
		UpdateCollectionTask task = new UpdateCollectionTask(collection, brandId, micrositeAction);
		TaskResult<Collection> result = (TaskResult)super.executeTask(task, securitySession);
		// Unlike publish and unpublish, a failed update is turned into an exception here.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-update", "Unable to update Collection");
		}
		log.debug("<<<updateCollection");
		return result.getResultObject();
	}

	@Override
	public void  setCollectionThumbnail(TeamsIdentifier collectionId, AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>setCollectionThumbnail");
		SetCollectionThumbnailTask task = new SetCollectionThumbnailTask(collectionId, assetId);
		// The thumbnail is taken from the given asset; the task result is discarded, so failures
		// surface only as exceptions from executeTask.
		super.executeTask(task, session);
		log.debug("<<<setCollectionThumbnail");
	}

	@Override
	public ContentInfo  getCollectionThumbnail(TeamsIdentifier collectionId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>getCollectionThumbnail");
		RetrieveCollectionThumbnailTask task = new RetrieveCollectionThumbnailTask(collectionId);
		// Returns content information for the collection's current thumbnail.
		TaskResult<ContentInfo> result = (TaskResult)super.executeTask(task, session);
		// A failed run throws before any result object is returned.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-update", "Unable to update Collection");
		}
		log.debug("<<<getCollectionThumbnail");
		return result.getResultObject();
	}

	@Override
	public void  removeCollectionThumbnail(TeamsIdentifier collectionId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>removeCollectionThumbnail");
		RemoveCollectionThumbnailTask task = new RemoveCollectionThumbnailTask(collectionId);
		// As with setting the thumbnail, the result is not inspected.
		super.executeTask(task, session);
		log.debug("<<<removeCollectionThumbnail");
	}

	@Override
	public Collection promoteCollection(TeamsIdentifier collectionId, List<TeamsNumberIdentifier> userGroupIdList, String brandId, SecuritySession securitySession)
			throws BaseTeamsException {
		log.debug(">>>promoteCollection");
		// Promotion targets the given user groups by their numeric identifiers, within the given
		// brand.
		PromoteCollectionTask task = new PromoteCollectionTask(collectionId, userGroupIdList, brandId);
		TaskResult<Collection> result = (TaskResult<Collection>)super.executeTask(task, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-promote-and-publish-collection", "Unable to promote collection.");
		}
		log.debug("<<<promoteCollection");
		return result.getResultObject();
	}

	@Override
	public List<UserGroup> getUserGroupsPromotedforCollection(TeamsIdentifier collectionId, SecuritySession securitySession)
			throws BaseTeamsException {
		log.debug(">>>getUserGroupsPromotedforCollection");
		GetCollectionPromotionsDetailsTask task = new GetCollectionPromotionsDetailsTask(collectionId);
		executeTask(task, securitySession);
		// This call's result is the one checked and returned.
		TaskResult<List<UserGroup>> result = super.executeTask(task, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collection-promotions", "Unable to get collection promotions");
		}
		log.debug("<<<getUserGroupsPromotedforCollection");
		return result.getResultObject();
	}

	@Override
	public CollectionList getCollectionsPromotedforCurrentUser(int startIndex, int count,
			List<CollectionSortCriteria> sortCriteria, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>getCollectionsPromotedforCurrentUser");
		// Paging and sort criteria go to the task; which collections count as promoted for the
		// current user is decided from the session.
		GetCollectionsPromotedforCurrentUserTask task = new GetCollectionsPromotedforCurrentUserTask(startIndex, count, sortCriteria);
		executeTask(task, securitySession);
		// This call's result is the one checked and returned.
		TaskResult<CollectionList> result = super.executeTask(task, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collections-promoted-for-user", "Unable to get collections promoted for a user.");
		}
		log.debug("<<<getCollectionsPromotedforCurrentUser");
		return result.getResultObject();
	}

	@Override
	public CollectionOperationResult subscribeCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>subscribeCollection");
		// The single id is wrapped in a list so the list-based SubscribeCollectionTask constructor
		// shared with batch use can be reused.
		List<TeamsIdentifier> collectionIds = new ArrayList<TeamsIdentifier>();
		collectionIds.add(collectionId);
		SubscribeCollectionTask subcribeCollectionTask = new SubscribeCollectionTask(collectionIds);
		TaskResult<CollectionOperationResult> result = super.executeTask(subcribeCollectionTask, securitySession);
		// Failure throws with the does-not-exist message key; on success, callers read
		// per-collection outcomes from the returned operation result.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists", "Failed to subscribe collection ");
		}
		log.debug("<<<subscribeCollection");
		return result.getResultObject();
	}

	@Override
	public CollectionOperationResult unSubscribeCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>unSubscribeCollection");
		// The single id is wrapped in a list for the same reason as in subscribeCollection, this
		// time for UnSubscribeCollectionTask.
		List<TeamsIdentifier> collectionIds = new ArrayList<TeamsIdentifier>();
		collectionIds.add(collectionId);
		UnSubscribeCollectionTask unsubscribeCollectionTask = new UnSubscribeCollectionTask(collectionIds);
		TaskResult<CollectionOperationResult> result = super.executeTask(unsubscribeCollectionTask, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists", "Failed to un-subscribe collection ");
		}
		log.debug("<<<unSubscribeCollection");
		return result.getResultObject();
	}

	@Override
	public CollectionOperationResult subscribeCollectionBySelectionContext(CollectionListSelectionContext collectionListSelectionContext, Integer pageIndex, Integer pageSize,
			SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>subscribeCollectionBySelectionContext");
		// This constructor takes a selection context plus page index and size, so which
		// collections are subscribed is worked out by the task from that selection and page
		// window.
		SubscribeCollectionTask subcribeCollectionTask = new SubscribeCollectionTask(collectionListSelectionContext, pageIndex, pageSize);
		TaskResult<CollectionOperationResult> result = super.executeTask(subcribeCollectionTask, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists", "Failed to subscribe collection(s) ");
		}
		CollectionOperationResult operationResult = result.getResultObject();
		log.debug("<<<subscribeCollectionBySelectionContext");
		return operationResult;
	}

	@Override
	public CollectionOperationResult unSubscribeCollectionBySelectionContext(CollectionListSelectionContext collectionListSelectionContext, Integer pageIndex, Integer pageSize,
			SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>unSubscribeCollectionBySelectionContext");
		// Mirrors subscribeCollectionBySelectionContext: the selection context and page window go
		// to UnSubscribeCollectionTask.
		UnSubscribeCollectionTask unsubscribeCollectionTask = new UnSubscribeCollectionTask(collectionListSelectionContext, pageIndex, pageSize);
		TaskResult<CollectionOperationResult> result = super.executeTask(unsubscribeCollectionTask, securitySession);
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.collection-does-not-exists", "Failed to un-subscribe collection(s) ");
		}
		CollectionOperationResult operationResult = result.getResultObject();
		log.debug("<<<unSubscribeCollectionBySelectionContext");
		return operationResult;
	}

	@Override
	public CollectionList retrieveAssetCollections(AssetIdentifier assetId, int startIndex, int count, List<CollectionSortCriteria> sortCriteria, SecuritySession session)
			throws BaseTeamsException {
		// Works the other way round from the asset lookups above: given one asset, the task
		// returns a page of the collections that contain it, sorted by the given criteria.
		RetrieveAssetCollectionsTask task = new RetrieveAssetCollectionsTask(assetId,startIndex,count,sortCriteria);
		TaskResult<CollectionList> result = super.executeTask(task, session);
		// A failed lookup throws rather than returning an empty or null list.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.collection.unable-to-get-collections", "Unable to get collections that are associated to the asset");
		}
		return result.getResultObject();
	
	}
}
