package evsara.uoi.engine;

import java.io.Serializable;

/**
 * A link in the legacy form: source and destination types, destination value, link type, sequence number
 * and whether it follows the destination's latest version ("Y"/"N").
 */
public class LinkData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String destType;
	private String srcType;
	private String latestVersion;
	private String linkType;
	private String destValue;
	private int seqNum;

	public String getDestType()
	{
		return destType;
	}

	public void setDestType(String destType)
	{
		this.destType = destType;
	}

	public String getSrcType()
	{
		return srcType;
	}

	public void setSrcType(String srcType)
	{
		this.srcType = srcType;
	}

	public String getLatestVersion()
	{
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion)
	{
		this.latestVersion = latestVersion;
	}

	public String getLinkType()
	{
		return linkType;
	}

	public void setLinkType(String linkType)
	{
		this.linkType = linkType;
	}

	public String getDestValue()
	{
		return destValue;
	}

	public void setDestValue(String destValue)
	{
		this.destValue = destValue;
	}

	public int getSeqNum()
	{
		return seqNum;
	}

	public void setSeqNum(int seqNum)
	{
		this.seqNum = seqNum;
	}
}
