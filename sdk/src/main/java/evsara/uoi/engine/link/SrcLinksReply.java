package evsara.uoi.engine.link;

import java.io.Serializable;

import evsara.common.xdr.StatMsg;

/**
 * The answer to a legacy source links request: status, the source's links, the operation mode asked for, and
 * (when the links were saved) the saved result set id and size.
 */
public class SrcLinksReply implements Serializable
{
	private static final long serialVersionUID = 1L;

	private StatMsg statMsg;
	private SrcRelation src;
	private int operMode;
	private IntInt db;

	public SrcLinksReply()
	{
	}

	public SrcLinksReply(StatMsg statMsg, SrcRelation src, int operMode)
	{
		this.statMsg = statMsg;
		this.src = src;
		this.operMode = operMode;
	}

	public StatMsg getStatMsg()
	{
		return statMsg;
	}

	public void setStatMsg(StatMsg statMsg)
	{
		this.statMsg = statMsg;
	}

	public SrcRelation getSrc()
	{
		return src;
	}

	public void setSrc(SrcRelation src)
	{
		this.src = src;
	}

	public int getOperMode()
	{
		return operMode;
	}

	public void setOperMode(int operMode)
	{
		this.operMode = operMode;
	}

	public IntInt getDb()
	{
		return db;
	}

	public void setDb(IntInt db)
	{
		this.db = db;
	}
}
