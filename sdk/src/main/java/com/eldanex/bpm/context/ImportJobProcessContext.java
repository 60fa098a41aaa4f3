package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW ImportJobProcessContext
 */
public class ImportJobProcessContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
