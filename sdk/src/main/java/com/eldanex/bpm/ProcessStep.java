package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessStep
 */
public class ProcessStep implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
