package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessDefinitionId
 */
public class ProcessDefinitionId implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
