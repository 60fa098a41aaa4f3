package com.eldanex.asset.content.services;

import java.io.Serializable;
import com.eldanex.content.ContentData.ContentDataSource;
import java.io.File;

/**
 * The asset content load request of com.eldanex.asset.content.services (the members its callers use).
 */
public class AssetContentLoadRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean loadMasterContent;
	/** FILE unless set: a caller that gives only a destination directory (StageAssetTask) has the files written there. */
	private ContentDataSource requestedFormat = ContentDataSource.FILE;
	private boolean loadAllSupportingContent;
	private File destinationDirectory;

	public boolean isLoadMasterContent()
	{
		return loadMasterContent;
	}

	public void setLoadMasterContent(boolean loadMasterContent)
	{
		this.loadMasterContent = loadMasterContent;
	}

	public ContentDataSource getRequestedFormat()
	{
		return requestedFormat;
	}

	public void setRequestedFormat(ContentDataSource requestedFormat)
	{
		this.requestedFormat = requestedFormat;
	}

	public boolean isLoadAllSupportingContent()
	{
		return loadAllSupportingContent;
	}

	public void setLoadAllSupportingContent(boolean loadAllSupportingContent)
	{
		this.loadAllSupportingContent = loadAllSupportingContent;
	}

	public File getDestinationDirectory()
	{
		return destinationDirectory;
	}

	public void setDestinationDirectory(File destinationDirectory)
	{
		this.destinationDirectory = destinationDirectory;
	}

}
