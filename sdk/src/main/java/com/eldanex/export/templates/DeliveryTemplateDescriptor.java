/*
 * Holds a delivery template's id, name, description and default file handling template id as a
 * serializable bean, the light form that the template services return in lists before a full
 * DeliveryTemplate is fetched.
 */
package com.eldanex.export.templates;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * The name and description of a delivery template, for choosing one.
 */
public class DeliveryTemplateDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	/**
	 * Mirrors the same-named field on DeliveryTemplate, so the default is known without fetching
	 * the full template.
	 */
	private TeamsIdentifier defaultFileHandlingTemplate;

	public DeliveryTemplateDescriptor()
	{
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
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

	public TeamsIdentifier getDefaultFileHandlingTemplate()
	{
		return defaultFileHandlingTemplate;
	}

	public void setDefaultFileHandlingTemplate(TeamsIdentifier defaultFileHandlingTemplate)
	{
		this.defaultFileHandlingTemplate = defaultFileHandlingTemplate;
	}
}
