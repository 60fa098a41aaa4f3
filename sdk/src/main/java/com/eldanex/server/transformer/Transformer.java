package com.eldanex.server.transformer;

import com.eldanex.transformer.TransformerInfo;

import java.util.Map;

/**
 * A transformer plug-in: built from its class name and initialized with its configuration before use.
 */
public interface Transformer
{
	/**
	 * Gives the transformer its description and configuration attributes (name to value).
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap);
}
