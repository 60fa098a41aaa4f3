/*
 * Serializable class whose only member is its serialVersionUID.
 */
package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BPMConstants
 */
public class BPMConstants implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
