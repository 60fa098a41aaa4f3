package com.eldanex.notifications;

/**
 * SKELETON-REVIEW EditNotificationInfo
 */
public class EditNotificationInfo implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
