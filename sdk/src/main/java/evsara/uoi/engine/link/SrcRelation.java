package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The links of a source object in the legacy form: the source value (id) and type and the links by link type.
 */
public class SrcRelation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String srcValue;
	private String srcType;
	private RelInfo[] relInfo;

	public SrcRelation()
	{
	}

	public SrcRelation(String srcValue, String srcType, RelInfo[] relInfo)
	{
		this.srcValue = srcValue;
		this.srcType = srcType;
		this.relInfo = relInfo;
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

	public RelInfo[] getRelInfo()
	{
		return relInfo;
	}

	public void setRelInfo(RelInfo[] relInfo)
	{
		this.relInfo = relInfo;
	}
}
