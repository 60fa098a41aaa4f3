package com.eldanex.analytics.interfaces;

/**
 * The business methods of the bean that implements AnalyticsService.
 */
public interface AnalyticsService
{
}
