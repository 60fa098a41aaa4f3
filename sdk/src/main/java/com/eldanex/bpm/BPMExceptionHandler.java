package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BPMExceptionHandler
 */
public class BPMExceptionHandler implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
