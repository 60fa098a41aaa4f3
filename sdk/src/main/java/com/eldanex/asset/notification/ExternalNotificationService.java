package com.eldanex.asset.notification;

import java.io.Serializable;

/**
 * The external notification service of com.eldanex.asset.notification (the members its callers use).
 */
public class ExternalNotificationService implements Serializable
{
	private static final long serialVersionUID = 1L;


}
