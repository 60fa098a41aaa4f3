package com.eldanex.video;

import java.io.Serializable;

/**
 * TODO
 */
public class VideoProxy implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String contentKind;
	private String contentManagerId;
	private String format;
	private String location;
	private Object /*?*/ offset;
	private Object /*?*/ videoReference;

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

	public Object /*?*/ getOffset()
	{
		return offset;
	}

	public void setOffset(Object /*?*/ offset)
	{
		this.offset = offset;
	}

	public Object /*?*/ getVideoReference()
	{
		return videoReference;
	}

	public void setVideoReference(Object /*?*/ videoReference)
	{
		this.videoReference = videoReference;
	}
}
