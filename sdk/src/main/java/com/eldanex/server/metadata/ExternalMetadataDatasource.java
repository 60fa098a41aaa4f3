package com.eldanex.server.metadata;

import java.util.Map;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.server.common.plugin.ServerPluginResources;

/**
 * A source of metadata kept outside the system (its implementation class is configured per data
 * source): made once with the data source's attributes, then asked which assets match a search
 * condition on one of its fields.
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
}
