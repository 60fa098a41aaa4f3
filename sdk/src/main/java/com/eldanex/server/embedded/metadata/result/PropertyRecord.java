package com.eldanex.server.embedded.metadata.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record (structure) of a record-list embedded metadata property: its fields by name, in order.
 */
public class PropertyRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public Map<String, Object> getFields()
	{
		return fields;
	}

	public void setFields(Map<String, Object> fields)
	{
		this.fields = fields;
	}

	public void addField(String name, Object value)
	{
		fields.put(name, value);
	}

	@Override
	public String toString()
	{
		return fields.toString();
	}
}
