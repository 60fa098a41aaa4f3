package evsara.uoi.engine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The property values of one content type in the legacy interface: field name to value (as text), in
 * the order set.
 */
public class ContentTypePropertyValueHash implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}
}
