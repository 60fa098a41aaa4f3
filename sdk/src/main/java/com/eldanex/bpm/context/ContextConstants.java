package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW ContextConstants
 */
public class ContextConstants implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
