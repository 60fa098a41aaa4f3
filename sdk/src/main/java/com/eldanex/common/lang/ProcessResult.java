package com.eldanex.common.lang;

import java.io.Serializable;

/**
 * The outcome of an external process run by {@link ProcessUtils}: its exit value and what it wrote
 * to standard output and standard error (each null when not captured).
 */
public class ProcessResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int exitValue;
	private final String standardOutContents;
	private final String standardErrContents;

	public ProcessResult(int exitValue, String standardOutContents, String standardErrContents)
	{
		this.exitValue = exitValue;
		this.standardOutContents = standardOutContents;
		this.standardErrContents = standardErrContents;
	}

	public int getExitValue()
	{
		return exitValue;
	}

	public String getStandardOutContents()
	{
		return standardOutContents;
	}

	public String getStandardErrContents()
	{
		return standardErrContents;
	}

	@Override
	public String toString()
	{
		return "ProcessResult[exit=" + exitValue + "]";
	}
}
