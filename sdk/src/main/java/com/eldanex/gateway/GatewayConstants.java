package com.eldanex.gateway;

/**
 * Constants of the gateway application link.
 */
public class GatewayConstants
{
	/** The outcome of checking a gateway URL and its administrator credentials. */
	public enum ValidationResponse
	{
		SUCCESS, INVALID_URL, UNABLE_TO_CONNECT, INVALID_CREDENTIALS, NOT_ADMIN
	}
}
