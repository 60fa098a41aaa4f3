package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotificationConstants
 */
public class OtmmNotificationConstants implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
