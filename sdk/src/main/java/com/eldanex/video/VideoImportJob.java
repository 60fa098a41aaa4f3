package com.eldanex.video;

import java.io.Serializable;

/**
 * TODO
 */
public class VideoImportJob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object /*?*/ contentDataRequest;
	private Object /*?*/ rootContentDirectory;
	private Object /*?*/ videoData;
	private String xmlFileAsString;

	public Object /*?*/ getContentDataRequest()
	{
		return contentDataRequest;
	}

	public void setContentDataRequest(Object /*?*/ contentDataRequest)
	{
		this.contentDataRequest = contentDataRequest;
	}

	public Object /*?*/ getRootContentDirectory()
	{
		return rootContentDirectory;
	}

	public void setRootContentDirectory(Object /*?*/ rootContentDirectory)
	{
		this.rootContentDirectory = rootContentDirectory;
	}

	public Object /*?*/ getVideoData()
	{
		return videoData;
	}

	public void setVideoData(Object /*?*/ videoData)
	{
		this.videoData = videoData;
	}

	public String getXmlFileAsString()
	{
		return xmlFileAsString;
	}

	public void setXmlFileAsString(String xmlFileAsString)
	{
		this.xmlFileAsString = xmlFileAsString;
	}
}
