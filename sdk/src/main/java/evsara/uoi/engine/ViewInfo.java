package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The view info of evsara.uoi.engine (the members its callers use).
 */
public class ViewInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String memberCount;

	public String getMemberCount()
	{
		return memberCount;
	}

	public void setMemberCount(String memberCount)
	{
		this.memberCount = memberCount;
	}

}
