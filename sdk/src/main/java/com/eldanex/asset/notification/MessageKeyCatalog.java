/*
 * Defines notification message keys as public string constants, each holding its own name as its
 * value. The class keeps no other state; its serialVersionUID only fixes the serialized form.
 */
package com.eldanex.asset.notification;

import java.io.Serializable;

/**
 * The message key catalog of com.eldanex.asset.notification (the members its callers use).
 */
public class MessageKeyCatalog implements Serializable
{
	private static final long serialVersionUID = 1L;


	/**
	 * Keys are plain strings, so the compiler cannot catch a wrong value passed where a key is
	 * expected.
	 */
	public static final String DELIVERY_SERVICE_NOTIFICATION_FAILED = "DELIVERY_SERVICE_NOTIFICATION_FAILED";

	public static final String DELEIVERY_SERVICE_CONFIG_FILE_NOT_FOUND = "DELEIVERY_SERVICE_CONFIG_FILE_NOT_FOUND";

	public static final String DELEIVERY_SERVICE_CONFIG_FILE_PROCESSING_FAILED = "DELEIVERY_SERVICE_CONFIG_FILE_PROCESSING_FAILED";

	public static final String ANALYTICS_IHUB_CREDENTIALS_FAILED = "ANALYTICS_IHUB_CREDENTIALS_FAILED";

	public static final String ANALYTICS_IHUB_LOGIN_FAILED = "ANALYTICS_IHUB_LOGIN_FAILED";

}
