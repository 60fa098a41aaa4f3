package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotificationTemplate
 */
public class OtmmNotificationTemplate implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
