package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotificationHelper
 */
public class OtmmNotificationHelper implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
