/*
 * Adds a single String-to-String map to the inherited type and tag. The setter stores the caller's
 * map by reference, so later changes to that map show through getProperties.
 */
package com.eldanex.dmts.params;

import java.util.Map;

/**
 * Writes the given properties into the file's embedded metadata.
 */
public class EmbeddedMetadataTransformationParams extends BaseTransformationParams
{
	private static final long serialVersionUID = 1L;

	private Map<String, String> properties;

	public EmbeddedMetadataTransformationParams()
	{
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	public void setProperties(Map<String, String> properties)
	{
		this.properties = properties;
	}
}
