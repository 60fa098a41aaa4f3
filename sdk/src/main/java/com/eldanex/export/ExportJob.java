package com.eldanex.export;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An export job described independently of export lists and requests, as file handling templates work on it: the assets with what is exported of each, the delivery template, the packaging transformations, the links to follow and what the XML manifest holds.
 */
public class ExportJob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<AssetExportInformation> assetExportInformation = new ArrayList<AssetExportInformation>();
	private DeliveryTemplate deliveryTemplate;
	private List<TransformerArguments> packagingTransformations;
	private List<TeamsIdentifier> linkTypeIdentifiers;
	private boolean allLinkTypes;
	private Integer linkLevel;
	private boolean includeManifestInXML;
	private boolean includePreviewContentInManifest;
	private boolean includePropertiesInXML;

	public List<AssetExportInformation> getAssetExportInformation()
	{
		return assetExportInformation;
	}

	public void setAssetExportInformation(List<AssetExportInformation> assetExportInformation)
	{
		this.assetExportInformation = assetExportInformation;
	}

	public DeliveryTemplate getDeliveryTemplate()
	{
		return deliveryTemplate;
	}

	public void setDeliveryTemplate(DeliveryTemplate deliveryTemplate)
	{
		this.deliveryTemplate = deliveryTemplate;
	}

	/**
	 * @return the transformations run on the whole export (e.g. compression), in order
	 */
	public List<TransformerArguments> getPackagingTransformations()
	{
		return packagingTransformations;
	}

	public void setPackagingTransformations(List<TransformerArguments> packagingTransformations)
	{
		this.packagingTransformations = packagingTransformations;
	}

	/**
	 * @return the link types followed to export linked assets (null: none named)
	 */
	public List<TeamsIdentifier> getLinkTypeIdentifiers()
	{
		return linkTypeIdentifiers;
	}

	public void setLinkTypeIdentifiers(List<TeamsIdentifier> linkTypeIdentifiers)
	{
		this.linkTypeIdentifiers = linkTypeIdentifiers;
	}

	/**
	 * @return whether links of every type are followed
	 */
	public boolean isAllLinkTypes()
	{
		return allLinkTypes;
	}

	public void setAllLinkTypes(boolean allLinkTypes)
	{
		this.allLinkTypes = allLinkTypes;
	}

	/**
	 * @return how many levels of links are followed (null: not set)
	 */
	public Integer getLinkLevel()
	{
		return linkLevel;
	}

	public void setLinkLevel(Integer linkLevel)
	{
		this.linkLevel = linkLevel;
	}

	public boolean isIncludeManifestInXML()
	{
		return includeManifestInXML;
	}

	public void setIncludeManifestInXML(boolean includeManifestInXML)
	{
		this.includeManifestInXML = includeManifestInXML;
	}

	public boolean isIncludePreviewContentInManifest()
	{
		return includePreviewContentInManifest;
	}

	public void setIncludePreviewContentInManifest(boolean includePreviewContentInManifest)
	{
		this.includePreviewContentInManifest = includePreviewContentInManifest;
	}

	public boolean isIncludePropertiesInXML()
	{
		return includePropertiesInXML;
	}

	public void setIncludePropertiesInXML(boolean includePropertiesInXML)
	{
		this.includePropertiesInXML = includePropertiesInXML;
	}
}
