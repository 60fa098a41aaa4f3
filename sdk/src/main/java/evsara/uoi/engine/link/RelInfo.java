package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The rel info of evsara.uoi.engine.link (the members its callers use).
 */
public class RelInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DestInfo[] destInfo;
	private String linkInfo;

	public DestInfo[] getDestInfo()
	{
		return destInfo;
	}

	public void setDestInfo(DestInfo[] destInfo)
	{
		this.destInfo = destInfo;
	}

	public String getLinkInfo()
	{
		return linkInfo;
	}

	public void setLinkInfo(String linkInfo)
	{
		this.linkInfo = linkInfo;
	}

}
