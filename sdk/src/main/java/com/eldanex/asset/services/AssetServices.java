package com.eldanex.asset.services;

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
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Client facade of the asset service: looks the bean up through JNDI and calls it.
 */
public class AssetServices {

	private static AssetServices instance;

	private AssetServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetServices getInstance() {
		if (instance == null)
			instance = new AssetServices();
		return instance;
	}

	private AssetService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("AssetBean", AssetService.class);
	}

	/** Calls retrieveAssetIdsFromResultSet on the server for the result set of a search (SearchResultSummary.getId(): its number). */
	public AssetIdentifier[] retrieveAssetIdsFromResultSet(TeamsIdentifier resultSetId, int startPos, int endPos, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAssetIdsFromResultSet(Integer.parseInt(resultSetId.asString().trim()), startPos, endPos, session);
	}

	/** Calls retrieveAssetIdsFromResultSet on the server. */
	public AssetIdentifier[] retrieveAssetIdsFromResultSet(int resultSetId, int startPos, int endPos, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAssetIdsFromResultSet(resultSetId, startPos, endPos, session);
	}

	/** Calls lockAssets on the server. */
	public BulkAssetResult lockAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
		return getService().lockAssets(assetIds, session);
	}

	/** Calls unlockAssets on the server. */
	public BulkAssetResult unlockAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
		return getService().unlockAssets(assetIds, session);
	}

	/** Calls retrieveAssetHistory on the server. */
	public BulkAssetResult retrieveAssetHistory(AssetIdentifier assetId, boolean createResultSet, boolean sortAscendingByVersion, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAssetHistory(assetId, createResultSet, sortAscendingByVersion, session);
	}

	/** Calls purgeAssets on the server. */
	public BulkAssetResult purgeAssets(List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException {
		return getService().purgeAssets(assetIdList, session);
	}

	/** Calls retrieveAssets on the server: the assets the criteria choose, with the data the load request asks for. */
	public Asset[] retrieveAssets(RetrieveAssetsCriteria criteria, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAssets(criteria, request, session);
	}

	/** Calls retrieveAssetsForContext on the server: a page of the assets the context selects, with the data the request asks for. */
	public AssetList retrieveAssets(SelectionContext context, AssetDataLoadRequest request, Long startIndex, Long count, GroupingAttribute groupBy, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAssetsForContext(context, request, startIndex, count, groupBy, session);
	}

	/**
	 * The asset with the given id, with the data the request asks for (through retrieveAssets on the server), or null
	 * when the server gives none (unknown id, no permission), as the callers check.
	 */
	public Asset retrieveAsset(AssetIdentifier assetId, AssetDataLoadRequest request, SecuritySession session) throws BaseTeamsException {
		Asset[] assets = getService().retrieveAssets(new RetrieveAssetsCriteria(new AssetIdentifier[] { assetId }), request, session);
		return assets == null || assets.length == 0 ? null : assets[0];
	}

	/**
	 * Locks one asset (through lockAssets on the server).
	 *
	 * @throws BaseTeamsException the server's exception for the asset when it could not be locked
	 */
	public void lockAsset(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
		checkSingleResult(getService().lockAssets(new AssetIdentifier[] { assetId }, session), assetId, "locked");
	}

	/**
	 * Unlocks one asset (through unlockAssets on the server).
	 *
	 * @throws BaseTeamsException the server's exception for the asset when it could not be unlocked
	 */
	public void unlockAsset(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
		checkSingleResult(getService().unlockAssets(new AssetIdentifier[] { assetId }, session), assetId, "unlocked");
	}

	/** Calls raiseBulkEditEvent on the server. */
	public void raiseBulkEditEvent(BulkEditJob bulkEditJob, SecuritySession session) throws BaseTeamsException {
		getService().raiseBulkEditEvent(bulkEditJob, session);
	}

	private static void checkSingleResult(BulkAssetResult result, AssetIdentifier assetId, String what) throws BaseTeamsException {
		if (result == null || result.isSuccessful()) {
			return;
		}
		Exception e = result.getExceptionForAssetId(assetId);
		if (e instanceof BaseTeamsException) {
			throw (BaseTeamsException) e;
		}
		throw new BaseTeamsException("message.error.asset.not-" + what, "Asset " + assetId + " could not be " + what + ".", e);
	}
}
