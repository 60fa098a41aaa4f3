package com.eldanex.server.bpm.process.rules;

/**
 * The result type that a BusinessProcessRule implementation can determine.
 * 
 */
public enum BusinessProcessFilterResultType
{
	/**
	 * Assets can be used with this workflow.
	 */
	ACCESSABLE(0),
	/**
	 * Some of the assets cannot be used with this workflow, but at least one can.
	 */
	WARNINGS(1),
	/**
	 * Assets cannot be used with this workflow, regardless.
	 */
	NO_ACCESS(2);

	private int value;

	private BusinessProcessFilterResultType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
}
