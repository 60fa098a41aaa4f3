package com.eldanex.export;

import com.eldanex.content.ContentDataRequest;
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
	private ContentDataRequest contentDataRequest;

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

	/**
	 * @return how the content of the element's assets is fetched (null: the export's default)
	 */
	public ContentDataRequest getContentDataRequest()
	{
		return contentDataRequest;
	}

	public void setContentDataRequest(ContentDataRequest contentDataRequest)
	{
		this.contentDataRequest = contentDataRequest;
	}
}
