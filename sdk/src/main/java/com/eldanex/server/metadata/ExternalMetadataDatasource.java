package com.eldanex.server.metadata;

import java.util.Map;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.server.common.plugin.ServerPluginResources;

/**
 * A source of metadata kept outside the system (its implementation class is configured per data
 * source): made once with the data source's attributes, then asked which assets match a search
 * condition on one of its fields, and for the values of its fields on given assets.
 */
public interface ExternalMetadataDatasource {

	/** Prepares the data source with its attributes. */
	void initialize(Map attributes) throws BaseTeamsException;

	/**
	 * Translates a condition on an external field into values of an asset field; null when nothing
	 * matches.
	 */
	ExternalMetadataCriteria retrieveMetadataCriteria(SearchMetadataCondition condition, ServerPluginResources resources)
			throws BaseTeamsException;

	/**
	 * Fills in the values of this data source's fields for the assets: each asset id maps to a
	 * collection that holds the fields to fill (tabular rows sorted as the sort request says; it may
	 * be null).
	 */
	void retrieveMetadataValuesForAssetsByAssetId(AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap,
			MetadataTableSortRequest tableSortRequest, ServerPluginResources resources) throws BaseTeamsException;
}
