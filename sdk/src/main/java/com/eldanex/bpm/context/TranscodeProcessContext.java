package com.eldanex.bpm.context;

import java.io.Serializable;

/**
 * SKELETON-REVIEW TranscodeProcessContext
 */
public class TranscodeProcessContext implements Serializable
{
	private static final long serialVersionUID = 1L;
}
