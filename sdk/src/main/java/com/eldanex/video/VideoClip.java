package com.eldanex.video;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;

/**
 * A clip of a video: an asset cut from its parent video between two SMPTE timecodes, with the clip's name and the video reference it points at.
 */
public class VideoClip extends Asset
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier parentVideoId;
	private String smpteIn;
	private String smpteOut;
	private String videoClipName;
	private int videoReference;

	/**
	 * @return the video the clip is cut from
	 */
	public AssetIdentifier getParentVideoId()
	{
		return parentVideoId;
	}

	public void setParentVideoId(AssetIdentifier parentVideoId)
	{
		this.parentVideoId = parentVideoId;
	}

	/**
	 * @return the SMPTE timecode the clip starts at
	 */
	public String getSmpteIn()
	{
		return smpteIn;
	}

	public void setSmpteIn(String smpteIn)
	{
		this.smpteIn = smpteIn;
	}

	/**
	 * @return the SMPTE timecode the clip ends at
	 */
	public String getSmpteOut()
	{
		return smpteOut;
	}

	public void setSmpteOut(String smpteOut)
	{
		this.smpteOut = smpteOut;
	}

	public String getVideoClipName()
	{
		return videoClipName;
	}

	public void setVideoClipName(String videoClipName)
	{
		this.videoClipName = videoClipName;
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
