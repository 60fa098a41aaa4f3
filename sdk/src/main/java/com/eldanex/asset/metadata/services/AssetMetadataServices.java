package com.eldanex.asset.metadata.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Client facade of the asset metadata service: looks the bean up through JNDI and calls it.
 */
public class AssetMetadataServices {

	private static AssetMetadataServices instance;

	private AssetMetadataServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetMetadataServices getInstance() {
		if (instance == null)
			instance = new AssetMetadataServices();
		return instance;
	}

	private AssetMetadataService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("AssetMetadataBean", AssetMetadataService.class);
	}

	/** Calls retrieveMetadataForAssets on the server. */
	public MetadataCollection[] retrieveMetadataForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] mdFieldIds, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException {
		return getService().retrieveMetadataForAssets(assetIds, mdFieldIds, tabularSortRequest, sess);
	}

	/** Calls retrieveModelMetadataForAssets on the server. */
	public MetadataModel[] retrieveModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException {
		return getService().retrieveModelMetadataForAssets(assetIds, tabularSortRequest, sess);
	}

	/** Calls lockAssetMetadataFields on the server. */
	public void lockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> mdFieldIds, SecuritySession sess) throws BaseTeamsException {
		getService().lockAssetMetadataFields(assetIds, mdFieldIds, sess);
	}

	/** Calls unlockAssetMetadataFields on the server. */
	public void unlockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> mdFieldIds, SecuritySession sess) throws BaseTeamsException {
		getService().unlockAssetMetadataFields(assetIds, mdFieldIds, sess);
	}

	/**
	 * The metadata of one asset for the given fields (all the asset's fields when null), through
	 * retrieveMetadataForAssets on the server; null when none came back.
	 */
	public MetadataCollection retrieveMetadataForAsset(AssetIdentifier assetId, TeamsIdentifier[] mdFieldIds, SecuritySession session) throws BaseTeamsException {
		MetadataCollection[] collections = getService().retrieveMetadataForAssets(new AssetIdentifier[] { assetId }, mdFieldIds, null, session);
		return collections == null || collections.length == 0 ? null : collections[0];
	}

	/**
	 * One metadata field of one asset (with its value); null when the asset has no such field.
	 */
	public MetadataField retrieveMetadataFieldForAsset(AssetIdentifier assetId, TeamsIdentifier mdFieldId, SecuritySession session) throws BaseTeamsException {
		MetadataCollection collection;
		try {
			collection = retrieveMetadataForAsset(assetId, new TeamsIdentifier[] { mdFieldId }, session);
		} catch (BaseTeamsException e) {
			// the server refuses a field id that it does not know
			if (e.getErrorCode() != ErrorCode.METADATA.INVALID_METADATA_FIELD_ID)
				throw e;
			return null;
		}
		if (collection == null) {
			return null;
		}
		Object element = collection.findElementById(mdFieldId);
		return element instanceof MetadataField ? (MetadataField) element : null;
	}
}
