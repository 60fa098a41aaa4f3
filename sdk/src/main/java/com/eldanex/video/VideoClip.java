package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.links.LinkCollection;
import com.eldanex.security.SecurityPolicy;

import java.io.Serializable;
import java.util.List;

/**
 * TODO
 */
public class VideoClip implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier parentVideoId;
	private String smpteIn;
	private String smpteOut;
	private String videoClipName;
	private int videoReference;
	private String contentSubType;
	private LinkCollection links;
	private List<SecurityPolicy> securityPolicyList;

	public AssetIdentifier getParentVideoId()
	{
		return parentVideoId;
	}

	public void setParentVideoId(AssetIdentifier parentVideoId)
	{
		this.parentVideoId = parentVideoId;
	}

	public String getSmpteIn()
	{
		return smpteIn;
	}

	public void setSmpteIn(String smpteIn)
	{
		this.smpteIn = smpteIn;
	}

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

	public void setContentSubType(String contentSubType)
	{
		this.contentSubType = contentSubType;
	}

	public void setLinks(LinkCollection links)
	{
		this.links = links;
	}

	public void setSecurityPolicyList(List<SecurityPolicy> securityPolicyList)
	{
		this.securityPolicyList = securityPolicyList;
	}
}
