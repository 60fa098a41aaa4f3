package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessNotification
 */
public class ProcessNotification implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
