/*
 * Local interface of the same bean, for calls inside the server. It declares the same methods,
 * with the same parameter and return types, as AssetAdminService, so a change to one must be
 * mirrored in the other.
 */
package com.eldanex.asset.admin.interfaces;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUndeleteCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.asset.LockedAssetsSortOptions;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of AssetAdminBean (same methods as the remote one, called inside the server).
 */
public interface AssetAdminServiceLocal
{
	/**
	 * Returns an array, whereas the paged variants return a List.
	 */
	Asset[] retrieveDeletedAssets(SecuritySession session) throws BaseTeamsException;

	Asset[] retrieveAssetsCheckedOutByUser(SecuritySession userSession) throws BaseTeamsException;

	Long createTransientAssets(AssetIdentifier [] assetIds, Long timeout, SecuritySession session) throws BaseTeamsException;

	AssetIdentifier [] retrieveTransientAssets(Long collectionId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Page number and size are boxed Integers here but plain ints in the locked asset paging
	 * methods, so only this one can receive null.
	 */
	List<Asset> retrieveDeletedPagedAssets(AssetDeleteCriteria assetDeleteCriteria, SecuritySession session, Integer pageNumber, Integer pageSize) throws BaseTeamsException;

	Integer retrieveDeletedAssetsCount(AssetDeleteCriteria assetDeleteCriteria, SecuritySession session) throws BaseTeamsException;

	/**
	 * The result records each asset id as succeeded or failed and keeps the exception of each
	 * failure keyed by that id.
	 */
	BulkAssetResult undeleteAllAssets(AssetUndeleteCriteria criteria, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> retrieveDeletedAssetIds(SecuritySession session) throws BaseTeamsException;

	List<Asset> retrievePagedLockedAssets(SecuritySession session,int pageNumber, int pageSize) throws BaseTeamsException;

	/**
	 * Named for sort options, yet it takes a whole LockedAssetsCriteria, whose sort options are
	 * one of its fields; the session comes first here and last in the ByCriteria methods.
	 */
	List<Asset> retrievePagedLockedAssetsBySortOptions(SecuritySession session, LockedAssetsCriteria lockedAssetsCriteria,int pageNumber, int pageSize) throws BaseTeamsException;

	Integer retrieveLockedAssetsCount(SecuritySession session) throws BaseTeamsException;

	Integer retrieveLockedAssetsCountByPrivilege(LockedAssetsCriteria lockAssetsCriteria, SecuritySession session) throws BaseTeamsException;

	List<Asset> retrievePagedLockedAssetsByCriteria(LockedAssetsCriteria lockAssetsCriteria, int pageNumber, int pageSize, SecuritySession session) throws BaseTeamsException;

	List<Asset> retrieveCurrentUserPagedLockedAssets(SecuritySession session,int pageNumber, int pageSize) throws BaseTeamsException;

	/**
	 * Takes LockedAssetsSortOptions directly (a column name and an order, 0 ascending or 1
	 * descending), without a criteria object.
	 */
	List<Asset> retrieveCurrentUserPagedLockedAssetsBySortOptions(SecuritySession session, LockedAssetsSortOptions lockedAssetsSortOptions,int pageNumber, int pageSize) throws BaseTeamsException;

	Integer retrieveCurrentUserLockedAssetsCount(SecuritySession session) throws BaseTeamsException;

	Integer retrieveLockedAssetsCountByCriteria(LockedAssetsCriteria lockAssetsCriteria, SecuritySession session) throws BaseTeamsException;

}
