package com.eldanex.hightail.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.interfaces.HightailService;
import com.eldanex.security.SecuritySession;
import com.weldero.collaboration.CollaborationCredentials;

/**
 * Client facade of the Hightail service: looks the bean up through JNDI and calls it.
 */
public class HightailServices
{
	private static HightailServices instance;

	private HightailServices()
	{
	}

	/** Returns the facade. */
	public static synchronized HightailServices getInstance()
	{
		if (instance == null)
		{
			instance = new HightailServices();
		}
		return instance;
	}

	private HightailService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("HightailBean", HightailService.class);
	}

	/** Calls updateCredentials on the server. */
	public void updateCredentials(CollaborationCredentials credentials, SecuritySession session) throws BaseTeamsException
	{
		getService().updateCredentials(credentials, session);
	}
}
