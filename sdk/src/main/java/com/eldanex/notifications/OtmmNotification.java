package com.eldanex.notifications;

/**
 * SKELETON-REVIEW OtmmNotification
 */
public class OtmmNotification implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
