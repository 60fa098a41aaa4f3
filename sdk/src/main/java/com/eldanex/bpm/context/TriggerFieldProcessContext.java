package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW TriggerFieldProcessContext
 */
public class TriggerFieldProcessContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
