package com.eldanex.analytics.notifier;

import java.io.Serializable;

/**
 * SKEL AnalyticsConfiguration.
 */
public class AnalyticsConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;
}
