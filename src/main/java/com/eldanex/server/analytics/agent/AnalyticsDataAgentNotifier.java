package com.eldanex.server.analytics.agent;

import com.eldanex.analytics.notifier.AnalyticsAgentNotifier;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * Analytics notifier that uses the data agent configuration
 */
public class AnalyticsDataAgentNotifier extends AnalyticsAgentNotifier
{

	/**
	 * Constructor.
	 * @throws BaseTeamsException
	 */
	public AnalyticsDataAgentNotifier() throws BaseTeamsException 
	{
		// Initialize data agent configuration
		AnalyticsDataAgentConfiguration.getInstance().initialize();
		
		// Set standard configuration
		initialize(AnalyticsDataAgentConfiguration.getInstance());
	}
}
