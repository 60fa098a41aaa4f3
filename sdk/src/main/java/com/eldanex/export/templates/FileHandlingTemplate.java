/*
 * Holds an export job's file layout settings as a serializable bean with plain getters and
 * setters: the two XML flags, the link depth and link types to follow, the packaging transformer
 * arguments, and the AssetFileHandlingTemplate entries for individual assets.
 * ExportTemplateService returns it from retrieveFileHandlingTemplate, and
 * FileHandlingTemplateDescriptor carries the same id, name and description without the settings.
 */
package com.eldanex.export.templates;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How an export job lays out its files: what goes into the XML descriptor, the linked assets to follow, the packaging transformations and the per-asset templates.
 */
public class FileHandlingTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	/**
	 * Both XML flags are false on a new instance.
	 */
	private boolean includeManifestInXML;
	private boolean includePropertiesInXML;
	/**
	 * An Integer rather than an int, so null can be told apart from a depth of 0.
	 */
	private Integer linkLevel;
	private List<TeamsIdentifier> linkTypeIdentifiers;
	private List<TransformerArguments> packagingTransformations;
	/**
	 * The only list started as an empty ArrayList; linkTypeIdentifiers and
	 * packagingTransformations start as null.
	 */
	private List<AssetFileHandlingTemplate> assetFileHandlingTemplates = new ArrayList<AssetFileHandlingTemplate>();

	public FileHandlingTemplate()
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

	public boolean isIncludeManifestInXML()
	{
		return includeManifestInXML;
	}

	public void setIncludeManifestInXML(boolean includeManifestInXML)
	{
		this.includeManifestInXML = includeManifestInXML;
	}

	public boolean isIncludePropertiesInXML()
	{
		return includePropertiesInXML;
	}

	public void setIncludePropertiesInXML(boolean includePropertiesInXML)
	{
		this.includePropertiesInXML = includePropertiesInXML;
	}

	/**
	 * @return how many levels of linked assets to export; null leaves the job's value
	 */
	public Integer getLinkLevel()
	{
		return linkLevel;
	}

	public void setLinkLevel(Integer linkLevel)
	{
		this.linkLevel = linkLevel;
	}

	public List<TeamsIdentifier> getLinkTypeIdentifiers()
	{
		return linkTypeIdentifiers;
	}

	public void setLinkTypeIdentifiers(List<TeamsIdentifier> linkTypeIdentifiers)
	{
		this.linkTypeIdentifiers = linkTypeIdentifiers;
	}

	public List<TransformerArguments> getPackagingTransformations()
	{
		return packagingTransformations;
	}

	public void setPackagingTransformations(List<TransformerArguments> packagingTransformations)
	{
		this.packagingTransformations = packagingTransformations;
	}

	public List<AssetFileHandlingTemplate> getAssetFileHandlingTemplates()
	{
		return assetFileHandlingTemplates;
	}

	/**
	 * Replaces the list reference outright; passing null discards the empty default, and the
	 * getter then returns null.
	 */
	public void setAssetFileHandlingTemplates(List<AssetFileHandlingTemplate> assetFileHandlingTemplates)
	{
		this.assetFileHandlingTemplates = assetFileHandlingTemplates;
	}
}
