/*
 * Pairs each stored credential identifier with a human-readable description as compile-time string
 * constants, for code that looks credentials up or labels them.
 */
package com.eldanex.server.security.credentials;

/**
 * Identifiers and descriptions of stored credentials.
 */
public class CredentialsConstants
{
	public static final String SMTP_CREDENTIAL_ID = "SMTP_SEC_Srv";
	public static final String SMTP_CREDENTIAL_DESCRIPTION = "Email server credentials";
	
	public static final String INDEXER_CREDENTIAL_ID = "index_SEC";
	public static final String INDEXER_CREDENTIAL_DESCRIPTION = "Indexer login to OTMM";
	
	public static final String AMD_CREDENTIAL_ID = "AMD_SEC_Srv";
	public static final String AMD_CREDENTIAL_DESCRIPTION = "Login for Adaptive Media Services";
	
	/**
	 * Unlike the other identifiers, this one contains a space, and the space is part of the value.
	 */
	public static final String HIGHTAIL_CREDENTIAL_ID = "Hightail Client";
	public static final String HIGHTAIL_CREDENTIAL_DESCRIPTION = "Hightail integration credentials";
	public static final String RABBITMQ_CREDENTIAL_ID = "RabbitMQ_SEC_Srv";
	public static final String RABBITMQ_CREDENTIAL_DESCRIPTION = "RabbitMQ server credentials";
	/**
	 * The leading space is part of the value and will appear wherever this description is shown
	 * verbatim.
	 */
	public static final String COLLABORATION_CREDENTIALS_DESCRIPTION = " Collaboration tool credentials";
}
