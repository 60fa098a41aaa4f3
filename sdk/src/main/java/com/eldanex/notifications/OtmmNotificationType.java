package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotificationType
 */
public class OtmmNotificationType implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
