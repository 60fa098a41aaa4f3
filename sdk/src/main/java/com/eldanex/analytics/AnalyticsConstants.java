package com.eldanex.analytics;

/**
 * Names of the analytics settings (rows of the analytics configuration) and of seed types.
 */
public class AnalyticsConstants
{
	public static final String IHUB_SERVER_CONFIG = "IHUB_SERVER";
	public static final String SYS_ANALYTICS_DASHBOARD_CONFIG = "SYS_ANALYTICS_DASHBOARD";
	public static final String ASSET_DETAILS_REPORT_CONFIG = "ASSET_DETAILS_REPORT";
	public static final String DATA_COLLECTOR_HOST_CONFIG = "DATA_COLLECTOR_HOST";
	public static final String DATA_COLLECTOR_PORT_CONFIG = "DATA_COLLECTOR_PORT";
	public static final String DATA_COLLECTOR_MODE_CONFIG = "DATA_COLLECTOR_MODE";
	public static final String DATA_AGENT_CUSTOM_METADATA_ONLY = "DATA_AGENT_CUSTOM_METADATA_ONLY";

	/** Seed type of a metadata field. */
	public static final String TYPE_METADATA = "METADATA";
}
