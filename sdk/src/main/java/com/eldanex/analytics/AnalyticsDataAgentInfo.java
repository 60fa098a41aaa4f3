package com.eldanex.analytics;

import java.io.Serializable;

/**
 * The state of the analytics data agent.
 */
public class AnalyticsDataAgentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public AnalyticsDataAgentInfo()
	{
	}
}
