package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessInstanceRequestCriteria
 */
public class ProcessInstanceRequestCriteria implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
