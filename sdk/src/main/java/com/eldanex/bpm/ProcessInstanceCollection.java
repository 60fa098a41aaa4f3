package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessInstanceCollection
 */
public class ProcessInstanceCollection implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
