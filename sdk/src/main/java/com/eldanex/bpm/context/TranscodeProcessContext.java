package com.eldanex.bpm.context;

import java.io.Serializable;

/**
 * The process instance context of a transcode process; it holds nothing (only the 003_com copy of
 * TranscodeMonitorTask, which is not built, uses it).
 */
public class TranscodeProcessContext implements Serializable
{
	private static final long serialVersionUID = 1L;
}
