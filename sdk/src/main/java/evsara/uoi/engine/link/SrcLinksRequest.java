package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * A legacy request for the links of a source: its value (id) and type, the operation mode (1 types only,
 * 2/4 types and the assets of the first type, 3 types and assets, 5 as 4 and saved), and for modes 4 and up the link type code.
 */
public class SrcLinksRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String srcValue;
	private String srcType;
	private int operMode;
	private String linkCode;

	public SrcLinksRequest()
	{
	}

	public String getSrcValue()
	{
		return srcValue;
	}

	public void setSrcValue(String srcValue)
	{
		this.srcValue = srcValue;
	}

	public String getSrcType()
	{
		return srcType;
	}

	public void setSrcType(String srcType)
	{
		this.srcType = srcType;
	}

	public int getOperMode()
	{
		return operMode;
	}

	public void setOperMode(int operMode)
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
}
