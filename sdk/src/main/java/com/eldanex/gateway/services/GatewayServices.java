/*
 * Gives clients one shared facade that passes gateway validation and configuration calls on to the
 * GatewayBean found through a remote JNDI lookup. getInstance creates the facade lazily under the
 * class lock. Each call looks the bean up again through getService and passes its arguments
 * through unchanged.
 */
package com.eldanex.gateway.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.gateway.GatewayConstants;
import com.eldanex.gateway.interfaces.GatewayService;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of GatewayBean: looks the bean up through JNDI and calls it.
 */
public class GatewayServices
{
	private static GatewayServices instance;

	private GatewayServices()
	{
	}

	/**
	 * Being synchronized, concurrent first calls create only one instance.
	 */
	public static synchronized GatewayServices getInstance()
	{
		if (instance == null)
		{
			instance = new GatewayServices();
		}
		return instance;
	}

	private GatewayService getService() throws BaseTeamsException
	{
		// The lookup runs on every call, so no bean reference is kept between calls.
		return EjbJndiUtil.lookupRemote("GatewayBean", GatewayService.class);
	}

	public GatewayConstants.ValidationResponse validateUrlAndCredentials( String otagBaseUrl, String username, String password, SecuritySession session ) throws BaseTeamsException
	{
		return getService().validateUrlAndCredentials(otagBaseUrl, username, password, session);
	}

	public Boolean configureForGatewayApp( String otagBaseUrl, String username, String password, SecuritySession session ) throws BaseTeamsException
	{
		return getService().configureForGatewayApp(otagBaseUrl, username, password, session);
	}
}
