package com.eldanex.server.search;

import java.util.Map;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.server.common.plugin.ServerPluginResources;

/**
 * Contract of a legacy external asset index, run by the legacy search plug-in for one external
 * index condition.
 */
public interface ExternalAssetIndex {

	/**
	 * Initializes the index with its attributes (String name to String value).
	 */
	public void initialize(Map attributes) throws BaseTeamsException;

	/**
	 * Runs the external index condition and returns the ids of the matching assets.
	 */
	public AssetIdentifier[] runAssetSearch(SearchExternalIndexCondition condition, ServerPluginResources resources)
			throws BaseTeamsException;

	/**
	 * Returns the number of hits the condition is expected to give.
	 */
	public Integer getAssetSearchExpectedHitCount(SearchExternalIndexCondition condition, ServerPluginResources resources)
			throws BaseTeamsException;
}
