package com.eldanex.server.common.plugin;

import java.sql.Connection;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;

/**
 * What the server hands to a plug-in (transformer, delivery template) while it runs: the storage
 * context of the current task and the session of the user it runs for.
 */
public class ServerPluginResources
{
	private final StorageContext storageContext;
	private final SecuritySession securitySession;

	public ServerPluginResources(StorageContext storageContext, SecuritySession securitySession)
	{
		this.storageContext = storageContext;
		this.securitySession = securitySession;
	}

	/**
	 * @return the Hibernate session and JDBC connection of the running task
	 */
	public StorageContext getStorageContext()
	{
		return storageContext;
	}

	/**
	 * @return the JDBC connection of the running task's storage context
	 */
	public Connection getJDBCConnection() throws BaseTeamsException
	{
		return storageContext.getJDBCConnection();
	}

	public SecuritySession getSecuritySession()
	{
		return securitySession;
	}
}
