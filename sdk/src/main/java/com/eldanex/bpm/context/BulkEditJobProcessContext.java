package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW BulkEditJobProcessContext
 */
public class BulkEditJobProcessContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
