package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotificationToken
 */
public class OtmmNotificationToken implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
