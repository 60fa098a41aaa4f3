package com.eldanex.bpm;

import java.io.Serializable;

/**
 * SKELETON-REVIEW BPMConstants
 */
public class BPMConstants implements Serializable
{
	private static final long serialVersionUID = 1L;
}
