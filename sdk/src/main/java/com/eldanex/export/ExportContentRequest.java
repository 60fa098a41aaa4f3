/*
 * A plain holder of four content flags and a default content data request, with no checks of its
 * own. Every flag starts false and the request starts null, so nothing is asked for until a caller
 * sets it.
 */
package com.eldanex.export;

import com.eldanex.content.ContentDataRequest;

import java.io.Serializable;

/**
 * Which content of the assets an export writes: master, preview, thumbnail, supporting files, and the content data request used to load it.
 */
public class ExportContentRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * False by default, like the other flags.
	 */
	private boolean exportMasterContent;
	private boolean exportPreviewContent;
	private boolean exportThumbnailContent;
	private boolean exportSupportingContent;
	/**
	 * Used for an element whose own ContentDataRequest is null; an element that sets its own takes
	 * precedence.
	 */
	private ContentDataRequest defaultContentDataRequest;

	public ExportContentRequest()
	{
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

	public boolean isExportThumbnailContent()
	{
		return exportThumbnailContent;
	}

	public void setExportThumbnailContent(boolean exportThumbnailContent)
	{
		this.exportThumbnailContent = exportThumbnailContent;
	}

	public boolean isExportSupportingContent()
	{
		return exportSupportingContent;
	}

	public void setExportSupportingContent(boolean exportSupportingContent)
	{
		this.exportSupportingContent = exportSupportingContent;
	}

	public ContentDataRequest getDefaultContentDataRequest()
	{
		return defaultContentDataRequest;
	}

	public void setDefaultContentDataRequest(ContentDataRequest defaultContentDataRequest)
	{
		this.defaultContentDataRequest = defaultContentDataRequest;
	}
}
