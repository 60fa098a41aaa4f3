package com.eldanex.system.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.CheckIsServerContainerTask;
import com.eldanex.system.interfaces.SystemService;

/**
 * Client facade of the system service: looks SystemBean up through JNDI and calls it.
 */
public class SystemServices
{
	private static SystemServices instance;

	private SystemServices()
	{
	}

	/** Returns the facade. */
	public static synchronized SystemServices getInstance()
	{
		if (instance == null)
		{
			instance = new SystemServices();
		}
		return instance;
	}

	private SystemService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("SystemBean", SystemService.class);
	}

	/** Calls retrieveSystemSettingsByPrefDataId on the server. */
	public PrefData retrieveSystemSettingsByPrefDataId(PrefDataId prefId, SecuritySession session) throws BaseTeamsException
	{
		return getService().retrieveSystemSettingsByPrefDataId(prefId, session);
	}

	/**
	 * Tells whether the server runs in a container (Docker); SystemBean offers no such call, so this
	 * asks in the JVM it runs in, which must be the server's.
	 */
	public boolean isOTMMServerDeployedAsContainer(SecuritySession session) throws BaseTeamsException
	{
		Boolean container = new CheckIsServerContainerTask().execute(new TaskRequest(), session).getResultObject();
		return container != null && container.booleanValue();
	}
}
