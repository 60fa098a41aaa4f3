package com.eldanex.analytics.notifier;

import java.io.Serializable;

/**
 * SKEL AnalyticsAgentNotifier.
 */
public class AnalyticsAgentNotifier implements Serializable
{
	private static final long serialVersionUID = 1L;
}
