package com.eldanex.server.embedded.metadata.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * The embedded metadata properties of one group, by property (tag) name, in the order read.
 */
public class MetadataProperties implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String, PropertyValue> properties = new LinkedHashMap<String, PropertyValue>();

	public Map<String, PropertyValue> getProperties()
	{
		return properties;
	}

	public void setProperties(Map<String, PropertyValue> properties)
	{
		this.properties = properties == null ? new LinkedHashMap<String, PropertyValue>() : properties;
	}

	/**
	 * Adds a property; in JSON, any member other than "properties" is taken as a property too.
	 */
	@JsonAnySetter
	public void addProperty(String name, PropertyValue value)
	{
		properties.put(name, value);
	}
}
