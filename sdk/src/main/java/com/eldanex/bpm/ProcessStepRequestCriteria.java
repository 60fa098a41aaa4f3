package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessStepRequestCriteria
 */
public class ProcessStepRequestCriteria implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
