/*
 * Holds one text track entry of a video as a serializable bean with no logic: which asset and
 * entry it is, its type and text, and its start and end both as SMPTE strings and as milliseconds.
 * The two pairs of times are set independently, and nothing here checks that the start comes
 * before the end or that the two forms agree.
 */
package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * A text track entry of a video (e.g. a caption): its type and text and the timecodes (SMPTE and milliseconds) it runs between.
 */
public class VideoTextTrack implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private TeamsIdentifier id;
	/**
	 * Milliseconds as an int, 0 until set, so an entry whose times were never set reads as running
	 * from 0 to 0.
	 */
	private int msecTimecodeEnd;
	private int msecTimecodeStart;
	private String smpteTimecodeEnd;
	private String smpteTimecodeStart;
	private String textData;
	private String trackType;

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public int getMsecTimecodeEnd()
	{
		return msecTimecodeEnd;
	}

	public void setMsecTimecodeEnd(int msecTimecodeEnd)
	{
		this.msecTimecodeEnd = msecTimecodeEnd;
	}

	public int getMsecTimecodeStart()
	{
		return msecTimecodeStart;
	}

	public void setMsecTimecodeStart(int msecTimecodeStart)
	{
		this.msecTimecodeStart = msecTimecodeStart;
	}

	public String getSmpteTimecodeEnd()
	{
		return smpteTimecodeEnd;
	}

	public void setSmpteTimecodeEnd(String smpteTimecodeEnd)
	{
		this.smpteTimecodeEnd = smpteTimecodeEnd;
	}

	public String getSmpteTimecodeStart()
	{
		return smpteTimecodeStart;
	}

	public void setSmpteTimecodeStart(String smpteTimecodeStart)
	{
		this.smpteTimecodeStart = smpteTimecodeStart;
	}

	public String getTextData()
	{
		return textData;
	}

	public void setTextData(String textData)
	{
		this.textData = textData;
	}

	public String getTrackType()
	{
		return trackType;
	}

	public void setTrackType(String trackType)
	{
		this.trackType = trackType;
	}
}
