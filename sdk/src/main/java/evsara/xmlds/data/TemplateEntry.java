/*
 * Serializable name and location pair for a template, set through the constructor or through
 * setters.
 */
package evsara.xmlds.data;

import java.io.Serializable;

/**
 * A legacy workflow template: its name and where its file lies.
 */
public class TemplateEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Location is kept as plain text; no path or existence check happens here.
	 */
	private String location;

	public TemplateEntry()
	{
	}

	public TemplateEntry(String name, String location)
	{
		this.name = name;
		this.location = location;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}
}
