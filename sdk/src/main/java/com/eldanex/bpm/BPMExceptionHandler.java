package com.eldanex.bpm;

import com.eldanex.common.exception.BaseTeamsException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the exception a process instance ended with until its caller collects it.
 */
public class BPMExceptionHandler
{

	private static final Map<ProcessInstanceId, BaseTeamsException> exceptions = new ConcurrentHashMap<ProcessInstanceId, BaseTeamsException>();

	private BPMExceptionHandler()
	{
	}

	/**
	 * @return the exception of this process instance, or null when it has none
	 */
	public static BaseTeamsException getException(ProcessInstanceId processInstanceId)
	{
		return processInstanceId == null ? null : exceptions.get(processInstanceId);
	}

	public static void removeException(ProcessInstanceId processInstanceId)
	{
		if (processInstanceId != null)
		{
			exceptions.remove(processInstanceId);
		}
	}
}
