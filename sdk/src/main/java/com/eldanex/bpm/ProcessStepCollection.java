package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessStepCollection
 */
public class ProcessStepCollection implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
