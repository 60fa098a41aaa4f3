package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessDefinition
 */
public class ProcessDefinition implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
