/*
 * Generates a new tenant id from a SHA-based unique digest and stores it through DatabaseHelper.
 * main exits with status 0 on success, and with status 1 on any exception after printing its
 * message and stack trace.
 */
package com.eldanex.server.tools.admin.tenant;

import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

public class CreateTenantId 
{
	/**
	 * main entry point.
	 */
	public static void main(String[] args)
	{
		try
		{
			// If digest generation fails, generateUniqueId returns null, and tenantId.toString()
			// in createTenantId then throws, which the generic Exception handler catches.
			TeamsIdentifier tenantId = generateUniqueId();
			createTenantId(tenantId);
		}
		catch (BaseTeamsException bte)
		{
			System.out.println("Error creating root administrator: " + bte.getDebugMessage());
			bte.printStackTrace();
			System.exit(1);
		}
		catch (Exception ex)
		{
			System.out.println("Error creating root administrator: " + ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		
		System.exit(0);
	}
	
	/**
	 * Stores the given tenant id in the database.
	 */
	public static void createTenantId(TeamsIdentifier tenantId) throws TeamsDigestException,
																BaseTeamsException
	{
		DatabaseHelper dbhelp = new DatabaseHelper(tenantId.toString());
		dbhelp.createTenantId();
	}
	
	/**
	 * Generates a unique id from a SHA digest, or null if the digest fails.
	 */
	private static TeamsIdentifier generateUniqueId()
	{
		TeamsIdentifier uoid = null;

		try
		{
			// The raw digest is converted to its string form before being wrapped as the
			// identifier.
			uoid = new TeamsIdentifier(Digest.toString(Digest.generateUniqueDigest("SHA")));
		}
		catch (TeamsDigestException e)
		{
			System.out.println("Error generating Unique ID for Tenant.");
		}
		
		return uoid;
	}
}
