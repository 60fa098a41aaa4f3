package com.eldanex.reports;

/**
 * Constants of the reports service.
 */
public class ReportsConstants
{
	/**
	 * The outcome of publishing the reports: all published, some published, none.
	 */
	public enum STATUS
	{
		SUCCESS,
		PARTIAL,
		ERROR
	}

	private ReportsConstants()
	{
	}
}
