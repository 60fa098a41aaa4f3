/*
 * Carries one key frame of a video as a serializable bean with no logic. It holds where the frame
 * sits in the video, its time both as a SMPTE string and as whole milliseconds, the raw thumbnail
 * bytes with their MIME type, and the text tracks at that time. The two times are stored
 * separately and nothing here keeps them consistent, so setting one leaves the other as it was.
 */
package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * A key frame of a video: its position and timecode (SMPTE and milliseconds), its thumbnail image and content, and the text tracks at that time.
 */
public class VideoKeyframe implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private ContentInfo contentInfo;
	private String dataMimeType;
	private TeamsIdentifier id;
	/**
	 * An int, so it holds up to 2,147,483,647 ms, which is about 596 hours.
	 */
	private int msecTimecode;
	private TeamsIdentifier objectId;
	private String smpteTimecode;
	/**
	 * The array is stored and returned as given, not copied, so a caller's later changes to it
	 * show through this object.
	 */
	private byte[] thumbnail;
	private VideoTextTrack[] videoTextTracks;
	private int position;

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public ContentInfo getContentInfo()
	{
		return contentInfo;
	}

	public void setContentInfo(ContentInfo contentInfo)
	{
		this.contentInfo = contentInfo;
	}

	public String getDataMimeType()
	{
		return dataMimeType;
	}

	public void setDataMimeType(String dataMimeType)
	{
		this.dataMimeType = dataMimeType;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public int getMsecTimecode()
	{
		return msecTimecode;
	}

	public void setMsecTimecode(int msecTimecode)
	{
		this.msecTimecode = msecTimecode;
	}

	public TeamsIdentifier getObjectId()
	{
		return objectId;
	}

	public void setObjectId(TeamsIdentifier objectId)
	{
		this.objectId = objectId;
	}

	public String getSmpteTimecode()
	{
		return smpteTimecode;
	}

	public void setSmpteTimecode(String smpteTimecode)
	{
		this.smpteTimecode = smpteTimecode;
	}

	public byte[] getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public VideoTextTrack[] getVideoTextTracks()
	{
		return videoTextTracks;
	}

	public void setVideoTextTracks(VideoTextTrack[] videoTextTracks)
	{
		this.videoTextTracks = videoTextTracks;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}
}
