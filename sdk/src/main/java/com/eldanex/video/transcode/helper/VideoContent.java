package com.eldanex.video.transcode.helper;

import com.eldanex.video.VideoData;
import com.eldanex.video.VideoKeyframe;

import java.io.Serializable;
import java.util.List;

/**
 * TODO
 */
public class VideoContent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object /*?*/ assetId;
	private VideoData assetMetadata;
	private List<VideoKeyframe> keyFrames;
	private Object /*?*/ primaryKeyFrameIndex;
	private List /*?*/ videoProxyData;

	public Object /*?*/ getAssetId()
	{
		return assetId;
	}

	public void setAssetId(Object /*?*/ assetId)
	{
		this.assetId = assetId;
	}

	public VideoData getAssetMetadata()
	{
		return assetMetadata;
	}

	public void setAssetMetadata(VideoData assetMetadata)
	{
		this.assetMetadata = assetMetadata;
	}

	public List<VideoKeyframe> getKeyFrames()
	{
		return keyFrames;
	}

	public void setKeyFrames(List<VideoKeyframe> keyFrames)
	{
		this.keyFrames = keyFrames;
	}

	public Object /*?*/ getPrimaryKeyFrameIndex()
	{
		return primaryKeyFrameIndex;
	}

	public void setPrimaryKeyFrameIndex(Object /*?*/ primaryKeyFrameIndex)
	{
		this.primaryKeyFrameIndex = primaryKeyFrameIndex;
	}

	public List /*?*/ getVideoProxyData()
	{
		return videoProxyData;
	}

	public void setVideoProxyData(List /*?*/ videoProxyData)
	{
		this.videoProxyData = videoProxyData;
	}
}
