package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * One destination of the links of a link type in the legacy form: its value (id) and type, name, content type
 * and state, sequence number and whether the link follows its latest version ("Y"/"N").
 */
public class DestInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String destValue;
	private String destType;
	private String destName;
	private String contentType;
	private String contentState;
	private int seqNum;
	private String useLatestVersion;

	public DestInfo()
	{
	}

	public DestInfo(String destValue)
	{
		this.destValue = destValue;
	}

	public String getDestValue()
	{
		return destValue;
	}

	public void setDestValue(String destValue)
	{
		this.destValue = destValue;
	}

	public String getDestType()
	{
		return destType;
	}

	public void setDestType(String destType)
	{
		this.destType = destType;
	}

	public String getDestName()
	{
		return destName;
	}

	public void setDestName(String destName)
	{
		this.destName = destName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContentState()
	{
		return contentState;
	}

	public void setContentState(String contentState)
	{
		this.contentState = contentState;
	}

	public int getSeqNum()
	{
		return seqNum;
	}

	public void setSeqNum(int seqNum)
	{
		this.seqNum = seqNum;
	}

	public String getUseLatestVersion()
	{
		return useLatestVersion;
	}

	public void setUseLatestVersion(String useLatestVersion)
	{
		this.useLatestVersion = useLatestVersion;
	}
}
