/*
 * Holds the analytics reporting settings as a serializable bean with a getter and setter for each
 * field, except enabled. That flag has no setter; it changes only through enable and disable.
 */
package com.eldanex.analytics;

import java.io.Serializable;

/**
 * The analytics reporting settings: the iHub server and its reports, the data collector host, port and mode, the tenant, and whether only custom metadata is collected.
 */
public class AnalyticsReportingConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tenantId;
	private String ihubUrl;
	private String systemAnalyticsDashboard;
	private String assetDetailsReport;
	private String dataCollectorHostname;
	/**
	 * Primitive int, so it reads 0 until a port is set.
	 */
	private int dataCollectorPort;
	/**
	 * Starts false, so a new instance reports disabled until enable is called.
	 */
	private boolean enabled;
	/**
	 * Starts true, so a new instance collects custom metadata only until
	 * setCustomMetadataOnly(false) is called.
	 */
	private boolean customMetadataOnly = true;

	public AnalyticsReportingConfiguration()
	{
	}

	public String getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(String tenantId)
	{
		this.tenantId = tenantId;
	}

	public String getIhubUrl()
	{
		return ihubUrl;
	}

	public void setIhubUrl(String ihubUrl)
	{
		this.ihubUrl = ihubUrl;
	}

	public String getSystemAnalyticsDashboard()
	{
		return systemAnalyticsDashboard;
	}

	public void setSystemAnalyticsDashboard(String systemAnalyticsDashboard)
	{
		this.systemAnalyticsDashboard = systemAnalyticsDashboard;
	}

	public String getAssetDetailsReport()
	{
		return assetDetailsReport;
	}

	public void setAssetDetailsReport(String assetDetailsReport)
	{
		this.assetDetailsReport = assetDetailsReport;
	}

	public String getDataCollectorHostname()
	{
		return dataCollectorHostname;
	}

	public void setDataCollectorHostname(String dataCollectorHostname)
	{
		this.dataCollectorHostname = dataCollectorHostname;
	}

	public int getDataCollectorPort()
	{
		return dataCollectorPort;
	}

	public void setDataCollectorPort(int dataCollectorPort)
	{
		this.dataCollectorPort = dataCollectorPort;
	}

	/**
	 * Reads the flag that only enable and disable change.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isCustomMetadataOnly()
	{
		return customMetadataOnly;
	}

	public void setCustomMetadataOnly(boolean customMetadataOnly)
	{
		this.customMetadataOnly = customMetadataOnly;
	}

	/**
	 * Turns data collection on.
	 */
	public void enable()
	{
		enabled = true;
	}

	/**
	 * Turns data collection off.
	 */
	public void disable()
	{
		enabled = false;
	}

}
