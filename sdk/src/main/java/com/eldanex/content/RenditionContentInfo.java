/*
 * Serializable bundle of the rendition contents of one asset, each held as a ContentInfo, plus
 * keyword and synopsis text. Every slot is null until its setter runs, so a null getter result
 * means that rendition was not supplied.
 */
package com.eldanex.content;

import java.io.Serializable;

/**
 * The rendition contents of an asset (thumbnail, preview, PDF preview, ...) with its keywords and synopsis.
 */
public class RenditionContentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Seven independent ContentInfo slots; setting one never touches another.
	 */
	private ContentInfo thumbnailContent;
	private ContentInfo previewContent;
	private ContentInfo pdfPreviewContent;
	private ContentInfo macResourceContent;
	private ContentInfo preview3DContent;
	private ContentInfo videoRolloverContent;
	private ContentInfo fpoContent;
	/**
	 * Plain strings, with no parsing or length check here.
	 */
	private String keywords;
	private String synopsis;

	public ContentInfo getThumbnailContent()
	{
		return thumbnailContent;
	}

	public void setThumbnailContent(ContentInfo thumbnailContent)
	{
		this.thumbnailContent = thumbnailContent;
	}

	public ContentInfo getPreviewContent()
	{
		return previewContent;
	}

	public void setPreviewContent(ContentInfo previewContent)
	{
		this.previewContent = previewContent;
	}

	public ContentInfo getPdfPreviewContent()
	{
		return pdfPreviewContent;
	}

	public void setPdfPreviewContent(ContentInfo pdfPreviewContent)
	{
		this.pdfPreviewContent = pdfPreviewContent;
	}

	public ContentInfo getMacResourceContent()
	{
		return macResourceContent;
	}

	public void setMacResourceContent(ContentInfo macResourceContent)
	{
		this.macResourceContent = macResourceContent;
	}

	public ContentInfo getPreview3DContent()
	{
		return preview3DContent;
	}

	public void setPreview3DContent(ContentInfo preview3DContent)
	{
		this.preview3DContent = preview3DContent;
	}

	public ContentInfo getVideoRolloverContent()
	{
		return videoRolloverContent;
	}

	public void setVideoRolloverContent(ContentInfo videoRolloverContent)
	{
		this.videoRolloverContent = videoRolloverContent;
	}

	/**
	 * The accessor pair is spelled getFPOContent and setFPOContent while the field is fpoContent.
	 * Under JavaBeans naming the property is FPOContent, so reflective or expression-based callers
	 * must use that spelling.
	 */
	public ContentInfo getFPOContent()
	{
		return fpoContent;
	}

	public void setFPOContent(ContentInfo fpoContent)
	{
		this.fpoContent = fpoContent;
	}

	public String getKeywords()
	{
		return keywords;
	}

	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}

	public String getSynopsis()
	{
		return synopsis;
	}

	public void setSynopsis(String synopsis)
	{
		this.synopsis = synopsis;
	}
}
