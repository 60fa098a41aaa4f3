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

}
