package evsara.uoi.engine;

import java.io.Serializable;

/**
 * Positions in a stored result set that a legacy call acts on.
 */
public class ListPositions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UoiPosns uoiPosns;

	public ListPositions()
	{
	}

	public UoiPosns getUoiPosns()
	{
		return uoiPosns;
	}

	public void setUoiPosns(UoiPosns uoiPosns)
	{
		this.uoiPosns = uoiPosns;
	}

	@Override
	public String toString()
	{
		return "ListPositions[" + "uoiPosns=" + uoiPosns + "]";
	}
}
