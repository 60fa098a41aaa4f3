package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotificationMessage
 */
public class OtmmNotificationMessage implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
