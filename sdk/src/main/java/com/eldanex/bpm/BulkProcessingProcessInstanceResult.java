package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BulkProcessingProcessInstanceResult
 */
public class BulkProcessingProcessInstanceResult implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
