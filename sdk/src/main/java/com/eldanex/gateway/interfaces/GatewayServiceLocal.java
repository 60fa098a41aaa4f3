/*
 * Declares the two gateway operations that code inside the server can call, one to validate a base
 * URL with a user name and password and one to configure for the gateway app, each given the
 * caller's SecuritySession.
 */
package com.eldanex.gateway.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.gateway.GatewayConstants;
import com.eldanex.security.SecuritySession;

/**
 * The local business interface of GatewayBean (com.eldanex.server.gateway.bean).
 */
public interface GatewayServiceLocal
{
	public GatewayConstants.ValidationResponse validateUrlAndCredentials( String otagBaseUrl, String username, String password, SecuritySession session ) throws BaseTeamsException;

	public Boolean configureForGatewayApp( String otagBaseUrl, String username, String password, SecuritySession session ) throws BaseTeamsException;
}
