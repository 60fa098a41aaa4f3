/*
 * Declares, for callers inside the server, the same nine asset metadata operations as
 * AssetMetadataService with identical types. These cover reading values and models, finding model
 * ids, saving, appending, and locking fields. Every method takes the session last and throws
 * BaseTeamsException, so a signature changed in one interface has to change in the other to keep
 * them alike.
 */
package com.eldanex.asset.metadata.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.exception.BaseTeamsException;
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
 * Local business interface of AssetMetadataBean (same methods as the remote one, called inside the server).
 */
public interface AssetMetadataServiceLocal
{
	/**
	 * Like the other array-returning retrievals here, takes a MetadataTableSortRequest besides the
	 * ids.
	 */
	MetadataCollection[] retrieveMetadataForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] mdFieldIds, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException;

	MetadataModel[] retrieveModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException;

	List<TeamsIdentifier> retrieveMetadataModelIdsForAssets(List<TeamsIdentifier> assetIds, SecuritySession sess) throws BaseTeamsException;

	MetadataModel[] retrievePartialModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataModel[] models, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException;

	/**
	 * Chooses metadata through a MetadataBasedOnAssetPropertyRequest instead of a field id array.
	 */
	MetadataCollection[] retrieveMetadataBasedOnAssetPropertyValue(AssetIdentifier[] assetIds, MetadataBasedOnAssetPropertyRequest metadataRequest, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException;

	void saveMetadataForAssets(AssetIdentifier[] assetIds, MetadataField[] mdFieldsToSave, SecuritySession sess) throws BaseTeamsException;

	/**
	 * Lock and unlock take the same pair of lists, asset ids and TeamsIdentifier ids, and return
	 * nothing.
	 */
	void lockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> mdFieldIds, SecuritySession sess) throws BaseTeamsException;

	void unlockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> mdFieldIds, SecuritySession sess) throws BaseTeamsException;

	Map<AssetIdentifier, List<TeamsIdentifier>> appendMetadataForAssets(List<AssetIdentifier> assetIds, Map<TeamsIdentifier, MetadataValue> idValueMap, SecuritySession sess) throws BaseTeamsException;

}
