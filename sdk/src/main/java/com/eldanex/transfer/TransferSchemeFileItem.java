/*
 * Describes one file of a transfer as a serializable bean. Lists of these go into
 * ServerTransferScheme.addTransferSchemeFileItemList and come back from
 * getTransferSchemeFileItems. All fields start null, and the setters store any value unchecked.
 */
package com.eldanex.transfer;

import java.io.Serializable;
import java.io.File;

/**
 * One file of a transfer: its id, name and directory on the transfer scheme's side, the local file,
 * the direction and the status of its transfer.
 */
public class TransferSchemeFileItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String schemeDirectory;
	private String schemeFileId;
	private String schemeFileName;
	/**
	 * Typed as Object, so any status value fits, StatusEvent.TRANSFER_STATUS included, and readers
	 * must cast and check it themselves. Because this is a field of a Serializable class, a
	 * non-serializable object stored here makes serializing the item fail.
	 */
	private Object transferStatus;
	private File localFile;
	/**
	 * Uses the nested TRANSFER_DIRECTION enum, whose values are DOWNLOAD and UPLOAD.
	 */
	private TRANSFER_DIRECTION transferDirection;

	public String getSchemeDirectory()
	{
		return schemeDirectory;
	}

	public void setSchemeDirectory(String schemeDirectory)
	{
		this.schemeDirectory = schemeDirectory;
	}

	public String getSchemeFileId()
	{
		return schemeFileId;
	}

	public void setSchemeFileId(String schemeFileId)
	{
		this.schemeFileId = schemeFileId;
	}

	public String getSchemeFileName()
	{
		return schemeFileName;
	}

	public void setSchemeFileName(String schemeFileName)
	{
		this.schemeFileName = schemeFileName;
	}

	public Object getTransferStatus()
	{
		return transferStatus;
	}

	public void setTransferStatus(Object transferStatus)
	{
		this.transferStatus = transferStatus;
	}

	public File getLocalFile()
	{
		return localFile;
	}

	public void setLocalFile(File localFile)
	{
		this.localFile = localFile;
	}

	/** TRANSFER_DIRECTION values. */
	public static enum TRANSFER_DIRECTION { DOWNLOAD, UPLOAD }

	public TRANSFER_DIRECTION getTransferDirection()
	{
		return transferDirection;
	}

	public void setTransferDirection(TRANSFER_DIRECTION transferDirection)
	{
		this.transferDirection = transferDirection;
	}
}
