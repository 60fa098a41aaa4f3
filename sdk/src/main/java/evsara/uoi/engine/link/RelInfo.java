package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The links of one link type in the legacy form: the link type and its destinations.
 */
public class RelInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LinkType linkInfo;
	private DestInfo[] destInfo;

	public RelInfo()
	{
	}

	public RelInfo(LinkType linkInfo, DestInfo[] destInfo)
	{
		this.linkInfo = linkInfo;
		this.destInfo = destInfo;
	}

	public LinkType getLinkInfo()
	{
		return linkInfo;
	}

	public void setLinkInfo(LinkType linkInfo)
	{
		this.linkInfo = linkInfo;
	}

	public DestInfo[] getDestInfo()
	{
		return destInfo;
	}

	public void setDestInfo(DestInfo[] destInfo)
	{
		this.destInfo = destInfo;
	}
}
