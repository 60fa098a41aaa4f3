/*
 * Holds the measured properties of one video or proxy file as a serializable bean, with no logic
 * beyond boxing the frame rate in the one-argument constructor. Sizes, rates, track counts, bit
 * rate and file size use wrapper types, so null can mean not known. The offset, videoReference and
 * defaultProxy fields are primitives that read 0 or false until set. Timecodes are kept as SMPTE
 * strings rather than numbers, and turning one into milliseconds with
 * VideoTimecodeUtil.convertSmpteToMsec takes a frame rate as well. The no-argument form leaves
 * every field null, zero or false.
 */
package com.eldanex.video;

import java.io.Serializable;

/**
 * The technical data of a video or of one of its proxies: frame size and rate, codecs, audio, bit rate, timecodes (start, end, duration in SMPTE form), where its essence file lies and how it is registered.
 */
public class VideoData implements Serializable
{
	/**
	 * Kept at 1 so that instances serialized before a compatible change, such as an added field,
	 * still read back; any added field then comes back null, 0 or false.
	 */
	private static final long serialVersionUID = 1L;

	private String aspectRatio;
	private String audioCodec;
	private String audioProfileName;
	private Integer audioSampleRate;
	private Integer audioSampleSize;
	private Integer bitRate;
	private String contentSource;
	private String digitalEssenceLocation;
	private String digitalEssenceName;
	private String digitalEssenceType;
	/**
	 * VideoTimecodeUtil.calculateSmpteDuration yields such a value from a start and an end
	 * timecode: at 25 frames a second, 00:00:10:00 to 00:00:20:15 is 250 to 515 frames, a span of
	 * 265 frames written as 00:00:10:15.
	 */
	private String durationSmpte;
	private String endSmpte;
	private Integer frameHeight;
	/**
	 * A Float so that it can stay null after the no-argument constructor. At 29.97, the drop-frame
	 * timecode 00:01:00;02 counts 1802 frames less 2 dropped, which gives 1800, and
	 * VideoTimecodeUtil.convertSmpteToMsec turns that into 60060 ms.
	 */
	private Float frameRate;
	private Integer frameWidth;
	private String ipvProxyName;
	private String metadataProfileId;
	private String mimeType;
	private Integer numAudioTracks;
	private Integer numVideoTracks;
	/**
	 * A primitive, so an unset offset reads 0 and cannot be told apart from a real zero.
	 */
	private int offset;
	private String standard;
	private String startSmpte;
	private String videoCodec;
	private String videoCodecName;
	private String videoContentSource;
	/**
	 * Also a primitive: it reads 0 when never set, unlike videoReferenceId, which is null then.
	 */
	private int videoReference;
	private String videoReferenceId;
	private boolean defaultProxy;
	/**
	 * A Long rather than an int, so sizes past 2,147,483,647 bytes fit; it is null when not known.
	 */
	private Long fileSize;

	public VideoData()
	{
	}

	/**
	 * @param frameRate the frame rate timecodes are counted in until the video's own is known
	 */
	public VideoData(float frameRate)
	{
		// Boxes the argument, so frameRate is not null after this constructor, although a later
		// setFrameRate(null) can clear it.
		this.frameRate = Float.valueOf(frameRate);
	}


	public String getAspectRatio()
	{
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio)
	{
		this.aspectRatio = aspectRatio;
	}

	public String getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public String getAudioProfileName()
	{
		return audioProfileName;
	}

	public void setAudioProfileName(String audioProfileName)
	{
		this.audioProfileName = audioProfileName;
	}

	public Integer getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(Integer audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public Integer getAudioSampleSize()
	{
		return audioSampleSize;
	}

	public void setAudioSampleSize(Integer audioSampleSize)
	{
		this.audioSampleSize = audioSampleSize;
	}

	public Integer getBitRate()
	{
		return bitRate;
	}

	public void setBitRate(Integer bitRate)
	{
		this.bitRate = bitRate;
	}

	public String getContentSource()
	{
		return contentSource;
	}

	public void setContentSource(String contentSource)
	{
		this.contentSource = contentSource;
	}

	public String getDigitalEssenceLocation()
	{
		return digitalEssenceLocation;
	}

	public void setDigitalEssenceLocation(String digitalEssenceLocation)
	{
		this.digitalEssenceLocation = digitalEssenceLocation;
	}

	public String getDigitalEssenceName()
	{
		return digitalEssenceName;
	}

	public void setDigitalEssenceName(String digitalEssenceName)
	{
		this.digitalEssenceName = digitalEssenceName;
	}

	public String getDigitalEssenceType()
	{
		return digitalEssenceType;
	}

	public void setDigitalEssenceType(String digitalEssenceType)
	{
		this.digitalEssenceType = digitalEssenceType;
	}

	public String getDurationSmpte()
	{
		return durationSmpte;
	}

	public void setDurationSmpte(String durationSmpte)
	{
		this.durationSmpte = durationSmpte;
	}

	public String getEndSmpte()
	{
		return endSmpte;
	}

	public void setEndSmpte(String endSmpte)
	{
		this.endSmpte = endSmpte;
	}

	public Integer getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(Integer frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public Float getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Accepts null, which clears any frame rate that the one-argument constructor set.
	 */
	public void setFrameRate(Float frameRate)
	{
		this.frameRate = frameRate;
	}

	public Integer getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(Integer frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public String getIpvProxyName()
	{
		return ipvProxyName;
	}

	public void setIpvProxyName(String ipvProxyName)
	{
		this.ipvProxyName = ipvProxyName;
	}

	public String getMetadataProfileId()
	{
		return metadataProfileId;
	}

	public void setMetadataProfileId(String metadataProfileId)
	{
		this.metadataProfileId = metadataProfileId;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public Integer getNumAudioTracks()
	{
		return numAudioTracks;
	}

	public void setNumAudioTracks(Integer numAudioTracks)
	{
		this.numAudioTracks = numAudioTracks;
	}

	public Integer getNumVideoTracks()
	{
		return numVideoTracks;
	}

	public void setNumVideoTracks(Integer numVideoTracks)
	{
		this.numVideoTracks = numVideoTracks;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public String getStandard()
	{
		return standard;
	}

	public void setStandard(String standard)
	{
		this.standard = standard;
	}

	public String getStartSmpte()
	{
		return startSmpte;
	}

	public void setStartSmpte(String startSmpte)
	{
		this.startSmpte = startSmpte;
	}

	public String getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public String getVideoCodecName()
	{
		return videoCodecName;
	}

	public void setVideoCodecName(String videoCodecName)
	{
		this.videoCodecName = videoCodecName;
	}

	public String getVideoContentSource()
	{
		return videoContentSource;
	}

	public void setVideoContentSource(String videoContentSource)
	{
		this.videoContentSource = videoContentSource;
	}

	public int getVideoReference()
	{
		return videoReference;
	}

	public void setVideoReference(int videoReference)
	{
		this.videoReference = videoReference;
	}

	public String getVideoReferenceId()
	{
		return videoReferenceId;
	}

	public void setVideoReferenceId(String videoReferenceId)
	{
		this.videoReferenceId = videoReferenceId;
	}

	public boolean isDefaultProxy()
	{
		return defaultProxy;
	}

	public void setDefaultProxy(boolean defaultProxy)
	{
		this.defaultProxy = defaultProxy;
	}

	public void setFileSize(Long fileSize)
	{
		this.fileSize = fileSize;
	}
}
