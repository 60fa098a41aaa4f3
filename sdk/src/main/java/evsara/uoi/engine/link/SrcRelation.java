package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The src relation of evsara.uoi.engine.link (the members its callers use).
 */
public class SrcRelation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String srcValue;
	private RelInfo[] relInfo;

	public String getSrcValue()
	{
		return srcValue;
	}

	public void setSrcValue(String srcValue)
	{
		this.srcValue = srcValue;
	}

	public RelInfo[] getRelInfo()
	{
		return relInfo;
	}

	public void setRelInfo(RelInfo[] relInfo)
	{
		this.relInfo = relInfo;
	}

}
