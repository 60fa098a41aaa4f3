package com.eldanex.hightail;

/**
 * SKELETON-REVIEW SubscriptionInfo
 */
public class SubscriptionInfo implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
