/*
 * Four string constants, each equal to its own name, and a private constructor that keeps the
 * class from being instantiated.
 */
package com.eldanex.bpm.context;

/**
 * Names of the process context kinds that ProcessContextFactory creates.
 */
public class ContextConstants
{

	public static final String EXPORT_PROCESS_CONTEXT = "EXPORT_PROCESS_CONTEXT";
	public static final String IMPORT_PROCESS_CONTEXT = "IMPORT_PROCESS_CONTEXT";
	public static final String BULKEDIT_PROCESS_CONTEXT = "BULKEDIT_PROCESS_CONTEXT";
	public static final String TRIGGERFIELD_PROCESS_CONTEXT = "TRIGGERFIELD_PROCESS_CONTEXT";
	private ContextConstants()
	{
	}
}
