package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The src links reply of evsara.uoi.engine.link (the members its callers use).
 */
public class SrcLinksReply implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String src;

	public String getSrc()
	{
		return src;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

}
