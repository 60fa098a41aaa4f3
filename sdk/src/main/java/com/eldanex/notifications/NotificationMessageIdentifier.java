package com.eldanex.notifications;

/**
 * SKELETON-REVIEW NotificationMessageIdentifier
 */
public class NotificationMessageIdentifier implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
