/*
 * Holds the message keys for iHub credential and login failures as string constants.
 */
package com.eldanex.analytics;

/**
 * Message keys of the analytics errors.
 */
public class MessageKeyCatalog
{
	public static final String ANALYTICS_IHUB_CREDENTIALS_FAILED = "message.error.analytics.ihub.credentials.failed";
	public static final String ANALYTICS_IHUB_LOGIN_FAILED = "message.error.analytics.ihub.login.failed";
}
