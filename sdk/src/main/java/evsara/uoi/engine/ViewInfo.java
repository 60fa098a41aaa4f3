/*
 * Serializable value holder filled either at once by the five-argument constructor or field by
 * field through setters after the empty constructor.
 */
package evsara.uoi.engine;

import evsara.common.xdr.StatMsg;
import java.io.Serializable;

/**
 * Result of preparing a legacy set for viewing: status, creation date, view id, member count and name.
 */
public class ViewInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StatMsg statMsg;
	/**
	 * The date is kept as text, with no parsing or format check here.
	 */
	private String createDate;
	private int viewId;
	private int memberCount;
	private String name;

	public ViewInfo()
	{
	}

	public ViewInfo(StatMsg statMsg, String createDate, int viewId, int memberCount, String name)
	{
		this.statMsg = statMsg;
		this.createDate = createDate;
		this.viewId = viewId;
		this.memberCount = memberCount;
		this.name = name;
	}

	public StatMsg getStatMsg()
	{
		return statMsg;
	}

	public void setStatMsg(StatMsg statMsg)
	{
		this.statMsg = statMsg;
	}

	public String getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(String createDate)
	{
		this.createDate = createDate;
	}

	public int getViewId()
	{
		return viewId;
	}

	public void setViewId(int viewId)
	{
		this.viewId = viewId;
	}

	public int getMemberCount()
	{
		return memberCount;
	}

	public void setMemberCount(int memberCount)
	{
		this.memberCount = memberCount;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// Concatenation calls StatMsg's toString and prints null fields as null; for example
		// viewId 7, memberCount 3, name A and the rest null give ViewInfo[statMsg=null,
		// createDate=null, viewId=7, memberCount=3, name=A].
		return "ViewInfo[" + "statMsg=" + statMsg + ", " + "createDate=" + createDate + ", " + "viewId=" + viewId + ", " + "memberCount=" + memberCount + ", " + "name=" + name + "]";
	}
}
