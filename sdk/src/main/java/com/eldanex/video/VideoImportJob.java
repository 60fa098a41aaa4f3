package com.eldanex.video;

import com.eldanex.content.ContentDataRequest;

import java.io.Serializable;

/**
 * A video import job: the video's data, the directory its content is read from, the content data request and the XML of the asset to create.
 */
public class VideoImportJob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ContentDataRequest contentDataRequest;
	private String rootContentDirectory;
	private VideoData videoData;
	private String xmlFileAsString;

	public ContentDataRequest getContentDataRequest()
	{
		return contentDataRequest;
	}

	public void setContentDataRequest(ContentDataRequest contentDataRequest)
	{
		this.contentDataRequest = contentDataRequest;
	}

	public String getRootContentDirectory()
	{
		return rootContentDirectory;
	}

	public void setRootContentDirectory(String rootContentDirectory)
	{
		this.rootContentDirectory = rootContentDirectory;
	}

	public VideoData getVideoData()
	{
		return videoData;
	}

	public void setVideoData(VideoData videoData)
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
