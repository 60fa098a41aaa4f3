package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessInstance
 */
public class ProcessInstance<C extends ProcessInstanceContext> implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
