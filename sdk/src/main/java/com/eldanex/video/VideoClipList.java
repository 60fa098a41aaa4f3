/*
 * Serializable holder pairing a list of VideoClip assets with the CollectionSummary of the
 * collection they came from; with no constructor of its own, both fields start null.
 */
package com.eldanex.video;

import com.eldanex.common.CollectionSummary;

import java.io.Serializable;
import java.util.List;

/**
 * A page of video clips, with the summary of the collection they come from.
 */
public class VideoClipList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private CollectionSummary assetCollectionSummary;
	/**
	 * The list given to the setter is stored and returned as the same reference.
	 */
	private List<VideoClip> videoClipList;

	public CollectionSummary getAssetCollectionSummary()
	{
		return assetCollectionSummary;
	}

	public void setAssetCollectionSummary(CollectionSummary assetCollectionSummary)
	{
		this.assetCollectionSummary = assetCollectionSummary;
	}

	public List<VideoClip> getVideoClipList()
	{
		return videoClipList;
	}

	public void setVideoClipList(List<VideoClip> videoClipList)
	{
		this.videoClipList = videoClipList;
	}
}
