package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The src links request of evsara.uoi.engine.link (the members its callers use).
 */
public class SrcLinksRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String srcValue;
	private String operMode;
	private String linkCode;
	private String srcType;

	public String getSrcValue()
	{
		return srcValue;
	}

	public void setSrcValue(String srcValue)
	{
		this.srcValue = srcValue;
	}

	public String getOperMode()
	{
		return operMode;
	}

	public void setOperMode(String operMode)
	{
		this.operMode = operMode;
	}

	public String getLinkCode()
	{
		return linkCode;
	}

	public void setLinkCode(String linkCode)
	{
		this.linkCode = linkCode;
	}

	public String getSrcType()
	{
		return srcType;
	}

	public void setSrcType(String srcType)
	{
		this.srcType = srcType;
	}

}
