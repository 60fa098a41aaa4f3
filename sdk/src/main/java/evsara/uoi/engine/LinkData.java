package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The link data of evsara.uoi.engine (the members its callers use).
 */
public class LinkData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String destType;
	private String srcType;
	private String latestVersion;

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

}
