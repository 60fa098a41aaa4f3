package com.eldanex.bpm.timer.services;

import com.eldanex.bpm.timer.interfaces.BPMTimerService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * Client facade of the BPM timer service: looks the bean up through JNDI and calls it.
 */
public class BPMTimerServices
{
	private static BPMTimerServices instance;

	private BPMTimerServices()
	{
	}

	/** Returns the facade. */
	public static synchronized BPMTimerServices getInstance()
	{
		if (instance == null)
		{
			instance = new BPMTimerServices();
		}
		return instance;
	}

	private BPMTimerService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("BPMTimerBean", BPMTimerService.class);
	}
}
