/*
 * Carries the details the server adds to a process instance for clients: a status text, absolute
 * and relative download URLs, the export's size and zip file name, flags for export and asset
 * processes, and a transfer scheme name, file pointer and file items. It is a serializable bean in
 * which every field is null or false until it is set, and setters store values without checks.
 * ProcessInstance holds one of these in its processDetails field.
 */
package com.eldanex.bpm;

import com.eldanex.transfer.TransferSchemeFileItem;
import java.io.Serializable;
import java.util.List;

/**
 * What the server adds to a process instance for clients: download and export details.
 */
public class ProcessDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String status;
	private String downloadUrl;
	private String relativeDownloadUrl;
	/**
	 * This is a boxed Long, so an unknown size stays null, unlike the boolean flags below, which
	 * read false until set.
	 */
	private Long exportSize;
	private String exportZipFilename;
	/**
	 * Both flags default to false, so a details object built without setting them reads as neither
	 * an export process nor an asset process.
	 */
	private boolean export;
	private boolean assetProcess;
	private String transferSchemeName;
	private String transferSchemeFilePointer;
	private List<TransferSchemeFileItem> transferFileItems;

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public String getRelativeDownloadUrl()
	{
		return relativeDownloadUrl;
	}

	public void setRelativeDownloadUrl(String relativeDownloadUrl)
	{
		this.relativeDownloadUrl = relativeDownloadUrl;
	}

	public Long getExportSize()
	{
		return exportSize;
	}

	public void setExportSize(Long exportSize)
	{
		this.exportSize = exportSize;
	}

	public String getExportZipFilename()
	{
		return exportZipFilename;
	}

	public void setExportZipFilename(String exportZipFilename)
	{
		this.exportZipFilename = exportZipFilename;
	}

	public boolean isExport()
	{
		return export;
	}

	public void setExport(boolean export)
	{
		this.export = export;
	}

	public boolean isAssetProcess()
	{
		return assetProcess;
	}

	public void setAssetProcess(boolean assetProcess)
	{
		this.assetProcess = assetProcess;
	}

	public String getTransferSchemeName()
	{
		return transferSchemeName;
	}

	public void setTransferSchemeName(String transferSchemeName)
	{
		this.transferSchemeName = transferSchemeName;
	}

	public String getTransferSchemeFilePointer()
	{
		return transferSchemeFilePointer;
	}

	public void setTransferSchemeFilePointer(String transferSchemeFilePointer)
	{
		this.transferSchemeFilePointer = transferSchemeFilePointer;
	}

	public List<TransferSchemeFileItem> getTransferFileItems()
	{
		return transferFileItems;
	}

	public void setTransferFileItems(List<TransferSchemeFileItem> transferFileItems)
	{
		this.transferFileItems = transferFileItems;
	}
}
