package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW ProcessContextFactory
 */
public class ProcessContextFactory implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
