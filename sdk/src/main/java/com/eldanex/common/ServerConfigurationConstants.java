package com.eldanex.common;

/**
 * Constants of the server's configuration that clients and the server share.
 */
public class ServerConfigurationConstants
{
	/** Due date ranges relative to now, for filtering jobs and tasks by due date. */
	public enum DueDateRange
	{
		/** Any due date. */
		ALL,
		/** Due before now. */
		OVERDUE,
		/** Due from now until the approaching period (DateUtils) ends. */
		DUE_APPROACHING,
		/** Due after the approaching period. */
		NOT_YET_DUE
	}

	/** Date ranges relative to now, for filtering jobs and tasks by start or end date. */
	public enum DynamicDateRange
	{
		/** Any date. */
		ALL,
		/** The current calendar day. */
		TODAY,
		/** The last 7 days. */
		PAST_WEEK,
		/** The last month. */
		PAST_MONTH,
		/** The last year. */
		PAST_YEAR,
		/** The last N days (N given with the criteria). */
		PAST_DAYS,
		/** Before the last N days (N given with the criteria). */
		BEFORE_PAST_DAYS
	}

	private ServerConfigurationConstants()
	{
	}
}
