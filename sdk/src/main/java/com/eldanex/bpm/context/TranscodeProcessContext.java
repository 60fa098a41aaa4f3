/*
 * A serializable class with no fields; it does not extend ProcessInstanceContext.
 */
package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW TranscodeProcessContext
 */
public class TranscodeProcessContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
