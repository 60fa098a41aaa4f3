package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The dest info of evsara.uoi.engine.link (the members its callers use).
 */
public class DestInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String contentState;
	private String contentType;
	private String destName;
	private String destType;
	private String useLatestVersion;
	private String destValue;
	private String seqNum;

	public String getContentState()
	{
		return contentState;
	}

	public void setContentState(String contentState)
	{
		this.contentState = contentState;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getDestName()
	{
		return destName;
	}

	public void setDestName(String destName)
	{
		this.destName = destName;
	}

	public String getDestType()
	{
		return destType;
	}

	public void setDestType(String destType)
	{
		this.destType = destType;
	}

	public String getUseLatestVersion()
	{
		return useLatestVersion;
	}

	public void setUseLatestVersion(String useLatestVersion)
	{
		this.useLatestVersion = useLatestVersion;
	}

	public String getDestValue()
	{
		return destValue;
	}

	public void setDestValue(String destValue)
	{
		this.destValue = destValue;
	}

	public String getSeqNum()
	{
		return seqNum;
	}

	public void setSeqNum(String seqNum)
	{
		this.seqNum = seqNum;
	}

}
