package com.eldanex.video.transcode.helper;

import com.eldanex.video.VideoData;
import com.eldanex.video.VideoKeyframe;

import java.io.Serializable;
import java.util.List;

/**
 * What a transcode job produced for a video asset: the video's technical data, the data of each proxy made, the key frames and which of them is the primary one.
 */
public class VideoContent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetId;
	private VideoData assetMetadata;
	private List<VideoKeyframe> keyFrames;
	private int primaryKeyFrameIndex;
	private List<VideoData> videoProxyData;

	public String getAssetId()
	{
		return assetId;
	}

	public void setAssetId(String assetId)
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

	public int getPrimaryKeyFrameIndex()
	{
		return primaryKeyFrameIndex;
	}

	public void setPrimaryKeyFrameIndex(int primaryKeyFrameIndex)
	{
		this.primaryKeyFrameIndex = primaryKeyFrameIndex;
	}

	public List<VideoData> getVideoProxyData()
	{
		return videoProxyData;
	}

	public void setVideoProxyData(List<VideoData> videoProxyData)
	{
		this.videoProxyData = videoProxyData;
	}
}
