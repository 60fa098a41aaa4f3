package com.eldanex.export;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.util.List;

/**
 * An export list element that brings in one asset, with the parts of its content to export (original, sub files or chosen sub files, preview, thumbnail) and whether its latest version is taken.
 */
public class AssetExportElement extends ExportElement
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private List<TeamsIdentifier> subfilesContentIdsToExport;
	private boolean includeAllSubfiles;
	private boolean includeOriginalContent = true;
	private boolean includeOriginalContentIfTransformed;
	private boolean includePreview;
	private boolean includeThumbnail;
	private Boolean useLatestVersion;

	public AssetExportElement()
	{
	}

	public AssetExportElement(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	/** The element's id is its asset's (PerformExportJobTransformationTask reports the elements by it). */
	@Override
	public TeamsIdentifier getElementId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	/**
	 * @return the content ids of the sub files to export when not all of them are (null: none chosen)
	 */
	public List<TeamsIdentifier> getSubfilesContentIdsToExport()
	{
		return subfilesContentIdsToExport;
	}

	public void setSubfilesContentIdsToExport(List<TeamsIdentifier> subfilesContentIdsToExport)
	{
		this.subfilesContentIdsToExport = subfilesContentIdsToExport;
	}

	public boolean isIncludeAllSubfiles()
	{
		return includeAllSubfiles;
	}

	public void setIncludeAllSubfiles(boolean includeAllSubfiles)
	{
		this.includeAllSubfiles = includeAllSubfiles;
	}

	/**
	 * @return whether the original content is exported at all (true unless switched off)
	 */
	public boolean isIncludeOriginalContent()
	{
		return includeOriginalContent;
	}

	public void setIncludeOriginalContent(boolean includeOriginalContent)
	{
		this.includeOriginalContent = includeOriginalContent;
	}

	/**
	 * @return whether the original content goes out beside the transformed content
	 */
	public boolean isIncludeOriginalContentIfTransformed()
	{
		return includeOriginalContentIfTransformed;
	}

	public void setIncludeOriginalContentIfTransformed(boolean includeOriginalContentIfTransformed)
	{
		this.includeOriginalContentIfTransformed = includeOriginalContentIfTransformed;
	}

	public boolean isIncludePreview()
	{
		return includePreview;
	}

	public void setIncludePreview(boolean includePreview)
	{
		this.includePreview = includePreview;
	}

	public boolean isIncludeThumbnail()
	{
		return includeThumbnail;
	}

	public void setIncludeThumbnail(boolean includeThumbnail)
	{
		this.includeThumbnail = includeThumbnail;
	}

	/**
	 * @return whether the latest version of the asset is exported rather than the version named (unset: false)
	 */
	public boolean isUseLatestVersion()
	{
		return Boolean.TRUE.equals(useLatestVersion);
	}

	public void setUseLatestVersion(Boolean useLatestVersion)
	{
		this.useLatestVersion = useLatestVersion;
	}
}
