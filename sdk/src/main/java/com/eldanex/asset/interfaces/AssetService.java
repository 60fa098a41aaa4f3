/*
 * Remote business interface of the asset bean. It covers positional access to result sets,
 * locking, checkout and its cancellation, and deletion, undeletion, purging and content deletion
 * of assets and versions. It also covers subscriptions, renaming, single and bulk edits, counts by
 * content type, MD5, duplicate and criteria lookups, and recent-access listing. Many operations
 * come as a pair: one over explicit identifiers and one over a SelectionContext. Bulk editing
 * spans several calls linked by a Long job id or a BulkEditJob. Every method takes a
 * SecuritySession and declares BaseTeamsException.
 */
package com.eldanex.asset.interfaces;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants.GroupingAttribute;
import com.eldanex.asset.AssetEditDataSet;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.asset.DuplicateCheckRequestCriteria;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Remote business interface of AssetBean: its business methods as the bean declares them.
 */
public interface AssetService
{
	/**
	 * Takes a contiguous position range in the result set named by an int id.
	 * retrieveAssetIdsFromResultSetForPositions takes arbitrary positions instead.
	 */
	AssetIdentifier[] retrieveAssetIdsFromResultSet(int resultSetId, int startPos, int endPos, SecuritySession session) throws BaseTeamsException;

	/**
	 * Works the other way from the positional lookups, mapping identifiers back to positions in
	 * the same result set.
	 */
	List<Integer> retrieveAssetPositionsById(int resultSetId, List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	AssetIdentifier[] retrieveAssetIdsFromResultSetForPositions(int resultSetId, int[] positions, SecuritySession session) throws BaseTeamsException;

	/**
	 * Lock and unlock take arrays, while checkout, cancellation and the delete family take Lists.
	 */
	BulkAssetResult lockAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Only this selection-context lock form has a lockAllVersions flag.
	 */
	BulkAssetResult lockAssetsBasedOnSelectionContext(SelectionContext selectionContext, boolean lockAllVersions, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult checkoutAssets(List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult checkoutAssetsBasedOnSelectionContext(SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult cancelCheckoutOfAssets(List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult cancelCheckoutOfAssetsBasedOnSelectionContext(SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unlockAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unlockAssetsBasedOnSelectionContext(SelectionContext selectionContext, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult releaseLocksonAssetsBasedOnCriteria(AssetUnlockCriteria assetUnlockCriteria, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unlockAssetsBasedOnCriteria(AssetUnlockCriteria assetUnlockCriteria, SecuritySession session) throws BaseTeamsException;

	/**
	 * Builds a result set from ids and returns it as a TeamsNumberIdentifier, whereas the
	 * positional lookups above address result sets by int.
	 */
	TeamsNumberIdentifier createAssetIdResultSet(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult retrieveAssetHistory(AssetIdentifier assetId, boolean createResultSet, boolean sortAscendingByVersion, SecuritySession session) throws BaseTeamsException;

	/**
	 * startIndex and count are boxed Longs, so callers may pass null for either.
	 */
	AssetList retrieveAssetsForContext(SelectionContext context, AssetDataLoadRequest retrievalRequest, Long startIndex, Long count, GroupingAttribute groupBy, SecuritySession session) throws BaseTeamsException;

	void renameAsset(AssetIdentifier assetId, String newName, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes MD5 values as an array and returns matching assets as an array.
	 */
	Asset[] retrieveAssetsByMD5(String[] md5Values, AssetDataLoadRequest dataRequest, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult deleteAssets(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult undeleteAssets(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult undeleteAssetsBySelectionContext(SelectionContext context, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult purgeAssets(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Shares its signature with purgeAssets; the two differ only in name, which marks this one as
	 * skipping lock validation.
	 */
	BulkAssetResult purgeAssetsWithNoLockValidation(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	void sendAssetCheckOutEvent(Asset[] asset, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult contentDeleteAssets(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult deleteAssetVersions(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unDeleteAssetVersions(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unDeleteAssetVersionsBySelectionContext(SelectionContext selContext ,SecuritySession session) throws BaseTeamsException;

	BulkAssetResult contentDeleteAssetVersions(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a boxed Boolean, which callers must allow to be null.
	 */
	Boolean isSelectiveDelete(AssetIdentifier assetID, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult subscribeToAsset(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult subscribeToAssetBySelectionContext(SelectionContext selectionCriteria, SecuritySession session) throws BaseTeamsException;

	/**
	 * Adds boxed page index and size to the selection-context form of subscription.
	 */
	BulkAssetResult subscribeToAssetBySelectionContextByPageLimit(SelectionContext context, Integer pageIndex, Integer pageSize, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unSubscribeToAsset(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unSubscribeToAssetBySelectionContext(SelectionContext selectionCriteria, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult unSubscribeToAssetBySelectionContextByPageLimit(SelectionContext context, Integer pageIndex, Integer pageSize, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a list of maps, each from an asset identifier to a list of identifiers.
	 */
	List<Map<AssetIdentifier, List<TeamsIdentifier>>> bulkEditAssets(BulkEditDataSet bulkEditDataSet, SecuritySession session) throws BaseTeamsException;

	void updateAsset(AssetEditDataSet assetEditDataSet, SecuritySession session) throws BaseTeamsException;

	Map<String, Long> countAssetsByContentType(SelectionContext context, GroupingAttribute groupBy, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult deleteAssetsUsingSelectionContext(SelectionContext context, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a Long job id in addition to the selection context.
	 */
	BulkEditJob createBulkEditJob(SelectionContext context, Long jobId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Wraps its per-item List of identifiers in a BulkProcessingResult, unlike the map list that
	 * bulkEditAssets returns.
	 */
	BulkProcessingResult<List<TeamsIdentifier>> bulkEditAssetsNew(BulkEditJob bulkEditJob, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns the Long job id that getBulkEditJobStatus takes to report the job.
	 */
	Long initiateBulkEditProcess(BulkEditRequest request, SecuritySession session) throws BaseTeamsException;

	BulkEditJob getBulkEditJobStatus(Long jobId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Paging here uses primitive ints, which cannot be null, unlike the Longs of
	 * retrieveAssetsForContext.
	 */
	List<Asset> retrieveRecentAccessAssets(int startIndex, int count, AssetDataLoadRequest request, List<RecentAccessAssetSortCriteria> sortCriteriaList, SecuritySession session) throws BaseTeamsException;

	BulkAssetResult undeleteAssetsUsingAssetStateOption(SelectionContext context, AssetStateOptions assetStateOptions, SecuritySession session) throws BaseTeamsException;

	List<Asset> checkDuplicateAssets(DuplicateCheckRequestCriteria criteria, SecuritySession session) throws BaseTeamsException;

	/**
	 * One of three lookup styles, alongside retrieval by MD5 values and retrieval by
	 * SelectionContext.
	 */
	Asset[] retrieveAssets(RetrieveAssetsCriteria criteria, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException;

	void raiseBulkEditEvent(BulkEditJob bulkEditJob, SecuritySession session) throws BaseTeamsException;
}
