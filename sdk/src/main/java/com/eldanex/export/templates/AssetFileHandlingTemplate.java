/*
 * Holds the per-asset export settings, as a serializable bean with plain accessors, that
 * FileHandlingTemplate keeps in its assetFileHandlingTemplates list.
 */
package com.eldanex.export.templates;

import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;
import java.util.List;

/**
 * How the content of one asset is exported: master content or not, renditions, sub files, latest version, and the transformers to run.
 */
public class AssetFileHandlingTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A String id, unlike the TeamsIdentifier ids of the other template classes.
	 */
	private String id;
	/**
	 * The three flags are false on a new instance.
	 */
	private boolean exportMasterContent;
	private boolean includeSubFiles;
	private boolean useLatestVersion;
	/**
	 * Both lists start as null, not empty, until a setter fills them.
	 */
	private List<String> renditions;
	private List<TransformerArguments> transformerArguments;

	public AssetFileHandlingTemplate()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isExportMasterContent()
	{
		return exportMasterContent;
	}

	public void setExportMasterContent(boolean exportMasterContent)
	{
		this.exportMasterContent = exportMasterContent;
	}

	public boolean isIncludeSubFiles()
	{
		return includeSubFiles;
	}

	public void setIncludeSubFiles(boolean includeSubFiles)
	{
		this.includeSubFiles = includeSubFiles;
	}

	public boolean isUseLatestVersion()
	{
		return useLatestVersion;
	}

	public void setUseLatestVersion(boolean useLatestVersion)
	{
		this.useLatestVersion = useLatestVersion;
	}

	public List<String> getRenditions()
	{
		return renditions;
	}

	public void setRenditions(List<String> renditions)
	{
		this.renditions = renditions;
	}

	public List<TransformerArguments> getTransformerArguments()
	{
		return transformerArguments;
	}

	public void setTransformerArguments(List<TransformerArguments> transformerArguments)
	{
		this.transformerArguments = transformerArguments;
	}
}
