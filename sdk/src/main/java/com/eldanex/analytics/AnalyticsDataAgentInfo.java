package com.eldanex.analytics;

import java.io.Serializable;

/**
 * The state of the analytics data agent: its record of a tenant, found and deleted by the tenant id.
 */
public class AnalyticsDataAgentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tenantId;

	public AnalyticsDataAgentInfo()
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
}
