package com.eldanex.video;

import java.io.Serializable;

/**
 * A registered proxy (lower-resolution copy) of a video: its content kind, content manager id, format (MIME type), repository location, timecode offset and which video it is.
 */
public class VideoProxy implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String contentKind;
	private String contentManagerId;
	private String format;
	private String location;
	private int offset;
	private int videoReference;

	public String getContentKind()
	{
		return contentKind;
	}

	public void setContentKind(String contentKind)
	{
		this.contentKind = contentKind;
	}

	public String getContentManagerId()
	{
		return contentManagerId;
	}

	public void setContentManagerId(String contentManagerId)
	{
		this.contentManagerId = contentManagerId;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getVideoReference()
	{
		return videoReference;
	}

	public void setVideoReference(int videoReference)
	{
		this.videoReference = videoReference;
	}
}
