package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW ExportJobProcessContext
 */
public class ExportJobProcessContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
