package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The list positions of evsara.uoi.engine (the members its callers use).
 */
public class ListPositions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uoiPosns;

	public String getUoiPosns()
	{
		return uoiPosns;
	}

	public void setUoiPosns(String uoiPosns)
	{
		this.uoiPosns = uoiPosns;
	}

}
