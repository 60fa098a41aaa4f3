/*
 * Holds a file handling template's id, name and description as a serializable bean;
 * ExportTemplateService lists these per export job, and the id is the kind of TeamsIdentifier
 * retrieveFileHandlingTemplate takes.
 */
package com.eldanex.export.templates;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * The name and description of a file handling template, for choosing one.
 */
public class FileHandlingTemplateDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;

	public FileHandlingTemplateDescriptor()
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
}
