package com.eldanex.bpm;

/**
 * SKELETON-REVIEW InstantiateProcessResult
 */
public class InstantiateProcessResult implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
