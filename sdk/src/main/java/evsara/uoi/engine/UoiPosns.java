package evsara.uoi.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Positions within one stored result set: the result set id and the page positions in it.
 */
public class UoiPosns implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private int[] pagePositions;

	public UoiPosns()
	{
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int[] getPagePositions()
	{
		return pagePositions;
	}

	public void setPagePositions(int[] pagePositions)
	{
		this.pagePositions = pagePositions;
	}

	@Override
	public String toString()
	{
		return "UoiPosns[" + "id=" + id + ", " + "pagePositions=" + Arrays.toString(pagePositions) + "]";
	}
}
