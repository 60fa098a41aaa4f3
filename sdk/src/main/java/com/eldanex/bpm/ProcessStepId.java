package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessStepId
 */
public class ProcessStepId implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
