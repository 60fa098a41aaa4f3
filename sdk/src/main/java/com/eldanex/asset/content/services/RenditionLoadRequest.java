/*
 * Collects which renditions a load should return, as separate flags, together with the requested
 * format and a destination directory. The class holds no logic, and every flag starts false, so a
 * new request asks for no rendition until the caller sets the ones it wants.
 */
package com.eldanex.asset.content.services;

import java.io.Serializable;
import com.eldanex.content.ContentData.ContentDataSource;
import java.io.File;

/**
 * The rendition load request of com.eldanex.asset.content.services (the members its callers use).
 */
public class RenditionLoadRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Has no default, unlike requestedFormat in AssetContentLoadRequest, which starts as FILE;
	 * this one stays null until setRequestedFormat is called.
	 */
	private ContentDataSource requestedFormat;
	private boolean loadThumbnail;
	private boolean loadPreview;
	/**
	 * Null until set; nothing here checks that the file exists or is a directory.
	 */
	private File destinationDirectory;
	private boolean loadPdfPreview;
	private boolean loadFPO;
	private boolean loadMacResource;

	public ContentDataSource getRequestedFormat()
	{
		return requestedFormat;
	}

	public void setRequestedFormat(ContentDataSource requestedFormat)
	{
		this.requestedFormat = requestedFormat;
	}

	public boolean isLoadThumbnail()
	{
		return loadThumbnail;
	}

	public void setLoadThumbnail(boolean loadThumbnail)
	{
		this.loadThumbnail = loadThumbnail;
	}

	public boolean isLoadPreview()
	{
		return loadPreview;
	}

	public void setLoadPreview(boolean loadPreview)
	{
		this.loadPreview = loadPreview;
	}

	public File getDestinationDirectory()
	{
		return destinationDirectory;
	}

	public void setDestinationDirectory(File destinationDirectory)
	{
		this.destinationDirectory = destinationDirectory;
	}

	public boolean isLoadPdfPreview()
	{
		return loadPdfPreview;
	}

	public void setLoadPdfPreview(boolean loadPdfPreview)
	{
		this.loadPdfPreview = loadPdfPreview;
	}

	public boolean isLoadFPO()
	{
		return loadFPO;
	}

	public void setLoadFPO(boolean loadFPO)
	{
		this.loadFPO = loadFPO;
	}

	public boolean isLoadMacResource()
	{
		return loadMacResource;
	}

	public void setLoadMacResource(boolean loadMacResource)
	{
		this.loadMacResource = loadMacResource;
	}

}
