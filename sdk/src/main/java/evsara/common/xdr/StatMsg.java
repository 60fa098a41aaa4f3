package evsara.common.xdr;

import java.io.Serializable;

/**
 * Status message of the legacy interface: a status code (0 for success) and an optional message text.
 */
public class StatMsg implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String msg;
	private int status;

	public StatMsg()
	{
	}

	public StatMsg(String msg, int status)
	{
		this.msg = msg;
		this.status = status;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Whether the status is success (0).
	 */
	public boolean isOk()
	{
		return status == 0;
	}

	@Override
	public String toString()
	{
		return "StatMsg[" + status + (msg == null ? "" : ": " + msg) + "]";
	}
}
