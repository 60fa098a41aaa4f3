package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessDetails
 */
public class ProcessDetails implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
