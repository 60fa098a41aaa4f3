package com.eldanex.server.metadata;

import java.util.Map;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.DomainValue;
import com.eldanex.server.common.plugin.ServerPluginResources;

/**
 * A lookup domain whose values come from a class (the domain's implementation class) rather than a
 * table or query: made once with the domain's attributes, then asked for its values.
 */
public interface MetadataDomainManager {

	/** Prepares the manager with the domain's attributes. */
	void initialize(Map<String, String> attributesMap) throws BaseTeamsException;

	/** All values of the domain by stored (field) value. */
	Map<Object, DomainValue> retrieveFieldValueToDomainValueMap(ServerPluginResources resources) throws BaseTeamsException;

	/** The domain value with the stored value; null when the domain has none. */
	DomainValue retrieveDomainValueForFieldValue(Object fieldValue, ServerPluginResources resources) throws BaseTeamsException;
}
