package com.eldanex.analytics.notifier;

import java.io.Serializable;

/**
 * Base of the analytics notifiers: holds the configuration that says what is to be reported.
 */
public class AnalyticsAgentNotifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** What this notifier reports; null until initialize is called. */
	protected AnalyticsConfiguration _configuration;

	/**
	 * Sets the configuration the notifier works with.
	 */
	protected void initialize(AnalyticsConfiguration configuration)
	{
		_configuration = configuration;
	}
}
