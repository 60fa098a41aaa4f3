package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * A pair of numbers of the legacy interface (e.g. a saved result set id and its size).
 */
public class IntInt implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int first;
	private int second;

	public IntInt()
	{
	}

	public IntInt(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	public int getFirst()
	{
		return first;
	}

	public void setFirst(int first)
	{
		this.first = first;
	}

	public int getSecond()
	{
		return second;
	}

	public void setSecond(int second)
	{
		this.second = second;
	}
}
