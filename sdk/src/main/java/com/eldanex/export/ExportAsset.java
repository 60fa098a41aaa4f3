/*
 * A mutable holder for one asset while it is exported, with no checks of its own: only the asset
 * id and element are set at construction, and every other field stays null or false until set.
 * Each instance starts with its own random uId, which either setuId overload can replace. The
 * working-area file fields are set apart from the current file fields, so both locations can be
 * held at once.
 */
package com.eldanex.export;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * One asset being exported: the element that brought it in, the asset, the files written for it (and where they first were in the working area), its path in the output and whether a transformer already handled it.
 */
public class ExportAsset implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A random UUID keeps every instance distinct until a transformation id or another string
	 * replaces it.
	 */
	private String uId = UUID.randomUUID().toString();
	private AssetIdentifier assetId;
	private ExportElement exportElement;
	private Asset asset;
	private String relativePath;
	private File masterFile;
	private File previewFile;
	private File thumbnailFile;
	/**
	 * The list is stored as given, with no copy, and is null until set.
	 */
	private List<File> supportingFiles;
	/**
	 * Held apart from masterFile so the first working-area location is still known after
	 * masterFile is replaced.
	 */
	private File originalWorkingAreaMasterFile;
	private File originalWorkingAreaPreviewFile;
	private List<File> originalWorkingAreaSupportingFiles;
	/**
	 * False until set, so an asset counts as untransformed by default.
	 */
	private boolean transformed;

	/**
	 * The asset, path and files start null and are filled in as the export proceeds.
	 */
	public ExportAsset(AssetIdentifier assetId, ExportElement exportElement)
	{
		this.assetId = assetId;
		this.exportElement = exportElement;
	}

	/**
	 * @return the id the asset is known by in transformation callbacks
	 */
	public String getuId()
	{
		return uId;
	}

	public void setuId(String uId)
	{
		this.uId = uId;
	}

	/**
	 * Sets the id from a transformation id (the id DMTS callbacks carry back as text).
	 */
	public void setuId(long transformationId)
	{
		// E.g. transformation id 42 becomes "42", so a lookup by the string a callback carries
		// finds this asset.
		this.uId = String.valueOf(transformationId);
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public ExportElement getExportElement()
	{
		return exportElement;
	}

	public void setExportElement(ExportElement exportElement)
	{
		this.exportElement = exportElement;
	}

	public Asset getAsset()
	{
		return asset;
	}

	public void setAsset(Asset asset)
	{
		this.asset = asset;
	}

	public String getRelativePath()
	{
		return relativePath;
	}

	public void setRelativePath(String relativePath)
	{
		this.relativePath = relativePath;
	}

	public File getMasterFile()
	{
		return masterFile;
	}

	public void setMasterFile(File masterFile)
	{
		this.masterFile = masterFile;
	}

	public File getPreviewFile()
	{
		return previewFile;
	}

	public void setPreviewFile(File previewFile)
	{
		this.previewFile = previewFile;
	}

	public File getThumbnailFile()
	{
		return thumbnailFile;
	}

	public void setThumbnailFile(File thumbnailFile)
	{
		this.thumbnailFile = thumbnailFile;
	}

	public List<File> getSupportingFiles()
	{
		return supportingFiles;
	}

	public void setSupportingFiles(List<File> supportingFiles)
	{
		this.supportingFiles = supportingFiles;
	}

	public File getOriginalWorkingAreaMasterFile()
	{
		return originalWorkingAreaMasterFile;
	}

	public void setOriginalWorkingAreaMasterFile(File originalWorkingAreaMasterFile)
	{
		this.originalWorkingAreaMasterFile = originalWorkingAreaMasterFile;
	}

	public File getOriginalWorkingAreaPreviewFile()
	{
		return originalWorkingAreaPreviewFile;
	}

	public void setOriginalWorkingAreaPreviewFile(File originalWorkingAreaPreviewFile)
	{
		this.originalWorkingAreaPreviewFile = originalWorkingAreaPreviewFile;
	}

	public List<File> getOriginalWorkingAreaSupportingFiles()
	{
		return originalWorkingAreaSupportingFiles;
	}

	public void setOriginalWorkingAreaSupportingFiles(List<File> originalWorkingAreaSupportingFiles)
	{
		this.originalWorkingAreaSupportingFiles = originalWorkingAreaSupportingFiles;
	}

	public boolean isTransformed()
	{
		return transformed;
	}

	public void setTransformed(boolean transformed)
	{
		this.transformed = transformed;
	}
}
