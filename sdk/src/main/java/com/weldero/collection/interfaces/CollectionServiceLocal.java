/*
 * Declares the local contract for collection work: listing and reading collections, creating,
 * updating and deleting them, publishing, promoting to user groups, subscribing, rating,
 * thumbnails, and adding or removing assets. Every method takes the caller's SecuritySession as
 * its last parameter and reports failure through BaseTeamsException. Paged listings take a start
 * index and a count. Operations on assets, on several collections or on subscriptions return a
 * CollectionOperationResult instead of a single collection.
 */
package com.weldero.collection.interfaces;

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
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionAssetsSortCriteria;
import com.weldero.collection.CollectionFilters;
import com.weldero.collection.CollectionList;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.collection.security.AccessType;
import java.util.List;

/**
 * Local business methods of CollectionBean, as the bean declares them.
 */
public interface CollectionServiceLocal {

	/**
	 * Returns one page of collections: startIndex and count pick the window, while sortCriteria
	 * and filters set order and selection.
	 */
	CollectionList getUserCollections(int startIndex, int count, List<CollectionSortCriteria> sortCriteria, CollectionFilters filters, SecuritySession session) throws BaseTeamsException;

	/**
	 * levelOfDetail is a plain String, not an enum, so the compiler does not check the values
	 * callers pass.
	 */
	Collection getUserCollectionById(TeamsIdentifier collectionId, String levelOfDetail, SecuritySession session) throws BaseTeamsException;

	Collection createCollection(Collection collection, SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	/**
	 * Has the same parameters and result as createCollection; at this level the two differ only by
	 * name.
	 */
	Collection createCollectionInternal(Collection collection, SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	List<AccessType> retrieveAccessTypes(SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns one page of a collection's assets; dataLoadRequest sets what is loaded per asset,
	 * filterRequest narrows the set, and groupBy groups the result.
	 */
	AssetList getCollectionAssets(TeamsIdentifier collectionId, int startIndex, int count, AssetDataLoadRequest dataLoadRequest, AssetFilterRequest filterRequest, List<CollectionAssetsSortCriteria> sortOrder, AssetConstants.GroupingAttribute groupBy, SecuritySession session) throws BaseTeamsException;

	/**
	 * Reads the listed assets within a single collection, unlike the next method, which takes a
	 * list of collection ids.
	 */
	List<Asset> getCollectionAssetsById(TeamsIdentifier collectionId, List<AssetIdentifier> assetIdList, AssetDataLoadRequest dataLoadRequest, SecuritySession session) throws BaseTeamsException;

	List<Asset> getCollectionListAssetsById(List<TeamsIdentifier> collectionIdList, List<AssetIdentifier> assetIdList, AssetDataLoadRequest dataLoadRequest, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a name as well as target collection ids; the assets to add come from the selection
	 * context.
	 */
	CollectionOperationResult addAssetsToCollection(String name, List<TeamsIdentifier> collectionIds, SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	CollectionOperationResult removeAssetsFromCollection(List<TeamsIdentifier> collectionIds, SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a boxed Boolean, so callers that unbox it must allow for null.
	 */
	Boolean deleteCollectionById(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Removes the collections chosen by the selection context, not by a single id, and reports the
	 * outcome as a CollectionOperationResult.
	 */
	CollectionOperationResult deleteCollection(CollectionListSelectionContext collectionListSelectionContext, SecuritySession securitySession) throws BaseTeamsException;

	void rateCollection(TeamsIdentifier collectionId, int rating, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * forcePublish is a boxed Boolean, so null is a third value besides true and false.
	 */
	Collection publishCollection(TeamsIdentifier collectionId, String brandId, Boolean forcePublish,SecuritySession securitySession) throws BaseTeamsException;

	Collection unpublishCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes a brand id and a microsite action string along with the changed collection.
	 */
	Collection updateCollection(Collection collection, String brandId, String micrositeAction, SecuritySession securitySession) throws BaseTeamsException;

	void setCollectionThumbnail(TeamsIdentifier collectionId, AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	ContentInfo getCollectionThumbnail(TeamsIdentifier collectionId, SecuritySession session) throws BaseTeamsException;

	void removeCollectionThumbnail(TeamsIdentifier collectionId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Promotes to the listed user groups; the next method reads the promoted groups back.
	 */
	Collection promoteCollection(TeamsIdentifier collectionId, List<TeamsNumberIdentifier> userGroupIdList, String brandId, SecuritySession securitySession) throws BaseTeamsException;

	List<UserGroup> getUserGroupsPromotedforCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException;

	CollectionList getCollectionsPromotedforCurrentUser(int startIndex, int count, List<CollectionSortCriteria> sortCriteria, SecuritySession securitySession) throws BaseTeamsException;

	CollectionOperationResult subscribeCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException;

	CollectionOperationResult unSubscribeCollection(TeamsIdentifier collectionId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Pages by pageIndex and pageSize as Integers, unlike the startIndex and count ints of the
	 * listing methods.
	 */
	CollectionOperationResult subscribeCollectionBySelectionContext(CollectionListSelectionContext collectionListSelectionContext, Integer pageIndex, Integer pageSize, SecuritySession securitySession) throws BaseTeamsException;

	CollectionOperationResult unSubscribeCollectionBySelectionContext(CollectionListSelectionContext collectionListSelectionContext, Integer pageIndex, Integer pageSize, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Lists, a page at a time, the collections that hold the given asset.
	 */
	CollectionList retrieveAssetCollections(AssetIdentifier assetId, int startIndex, int count, List<CollectionSortCriteria> sortCriteria, SecuritySession session) throws BaseTeamsException;
}
