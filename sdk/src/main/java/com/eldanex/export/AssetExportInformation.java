package com.eldanex.export;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;
import java.util.List;

/**
 * What an export job does with one asset: which content goes out (original, preview, all or chosen sub files, renditions), the transformations run on it and whether its latest version is taken.
 */
public class AssetExportInformation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private String assetContentType;
	private boolean exportMasterContent;
	private boolean exportPreviewContent;
	private boolean includeAllSubFiles;
	private boolean useLatestVersion;
	private List<TeamsIdentifier> subFiles;
	private List<String> renditionsToInclude;
	private List<TransformerArguments> transformerArguments;

	public AssetExportInformation(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	/**
	 * @return the asset's content type, which picks the asset file handling template that applies (null until known)
	 */
	public String getAssetContentType()
	{
		return assetContentType;
	}

	public void setAssetContentType(String assetContentType)
	{
		this.assetContentType = assetContentType;
	}

	public boolean isExportMasterContent()
	{
		return exportMasterContent;
	}

	public void setExportMasterContent(boolean exportMasterContent)
	{
		this.exportMasterContent = exportMasterContent;
	}

	public boolean isExportPreviewContent()
	{
		return exportPreviewContent;
	}

	public void setExportPreviewContent(boolean exportPreviewContent)
	{
		this.exportPreviewContent = exportPreviewContent;
	}

	public boolean isIncludeAllSubFiles()
	{
		return includeAllSubFiles;
	}

	public void setIncludeAllSubFiles(boolean includeAllSubFiles)
	{
		this.includeAllSubFiles = includeAllSubFiles;
	}

	public boolean isUseLatestVersion()
	{
		return useLatestVersion;
	}

	public void setUseLatestVersion(boolean useLatestVersion)
	{
		this.useLatestVersion = useLatestVersion;
	}

	/**
	 * @return the content ids of the sub files chosen for export (null: none chosen)
	 */
	public List<TeamsIdentifier> getSubFiles()
	{
		return subFiles;
	}

	public void setSubFiles(List<TeamsIdentifier> subFiles)
	{
		this.subFiles = subFiles;
	}

	public List<String> getRenditionsToInclude()
	{
		return renditionsToInclude;
	}

	public void setRenditionsToInclude(List<String> renditionsToInclude)
	{
		this.renditionsToInclude = renditionsToInclude;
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
