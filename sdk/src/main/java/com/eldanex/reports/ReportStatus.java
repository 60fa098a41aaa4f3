package com.eldanex.reports;

/**
 * Whether a registered report is published (offered to users) or not; {@link #value} is what the report table stores.
 */
public enum ReportStatus
{
	PUBLISHED("PUBLISHED"),
	NOT_PUBLISHED("NOT_PUBLISHED");

	public final String value;

	ReportStatus(String value)
	{
		this.value = value;
	}
}
