package com.eldanex.transformer;

import java.io.Serializable;

/**
 * A named style sheet used to lay out PDF contact sheets.
 */
public class ContactStyleSheet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String styleSheet;

	public ContactStyleSheet()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the XSL-FO style sheet text
	 */
	public String getStyleSheet()
	{
		return styleSheet;
	}

	public void setStyleSheet(String styleSheet)
	{
		this.styleSheet = styleSheet;
	}
}
