package com.eldanex.export;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;

/**
 * One element of an export list (an asset, a search, a set), with the transformer to run on what it brings in.
 */
public class ExportElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier elementId;
	private String description;
	private TransformerArguments exportTransformer;

	public ExportElement()
	{
	}

	public TeamsIdentifier getElementId()
	{
		return elementId;
	}

	public void setElementId(TeamsIdentifier elementId)
	{
		this.elementId = elementId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public TransformerArguments getExportTransformer()
	{
		return exportTransformer;
	}

	public void setExportTransformer(TransformerArguments exportTransformer)
	{
		this.exportTransformer = exportTransformer;
	}
}
