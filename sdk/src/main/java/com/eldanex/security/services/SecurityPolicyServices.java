/*
 * Forwards security policy calls from a client to the remote SecurityPolicyBean, adding no logic
 * of its own. Every public method first calls service() for a fresh lookup, then passes its
 * arguments and the caller's SecuritySession straight through and returns the server's answer
 * unchanged. The lazily created instance is the only state kept.
 */
package com.eldanex.security.services;

import java.util.Collections;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;

/**
 * Client facade for security policies: looks up SecurityPolicyBean and calls it.
 */
public class SecurityPolicyServices
{
	private static SecurityPolicyServices instance;

	private SecurityPolicyServices()
	{
	}

	/**
	 * Synchronized so that two threads making the first call at the same moment cannot each create
	 * and store an instance.
	 */
	public static synchronized SecurityPolicyServices getInstance()
	{
		if (instance == null)
		{
			instance = new SecurityPolicyServices();
		}
		return instance;
	}

	/**
	 * No stub is cached, so each facade call makes its own lookup, and whatever lookupRemote
	 * throws reaches the caller before any server method runs.
	 */
	private SecurityPolicyService service() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("SecurityPolicyBean", SecurityPolicyService.class);
	}

	public TeamsNumberIdentifier createSecurityPolicy(SecurityPolicy policy, SecuritySession session) throws BaseTeamsException
	{
		return service().createSecurityPolicy(policy, session);
	}

	public SecurityPolicy[] retrieveAllSecurityPolicies(SecuritySession session) throws BaseTeamsException
	{
		return service().retrieveAllSecurityPolicies(session);
	}

	public SecurityPolicy[] retrieveSecurityPoliciesByName(String name, SecuritySession session) throws BaseTeamsException
	{
		return service().retrieveSecurityPoliciesByName(name, session);
	}

	public void lockSecurityPolicy(TeamsNumberIdentifier policyId, SecuritySession session) throws BaseTeamsException
	{
		service().lockSecurityPolicy(policyId, session);
	}

	/**
	 * Unlocks the policy; fails when it cannot be unlocked.
	 */
	public void unlockSecurityPolicy(TeamsNumberIdentifier policyId, SecuritySession session) throws BaseTeamsException
	{
		// The middle argument is fixed to Boolean.FALSE, so callers of this facade cannot choose
		// it.
		service().unLockSecurityPolicy(policyId, Boolean.FALSE, session);
	}

	/** Calls updateSecurityPolicyPermissions on the server for the permissions of one policy and group. */
	public void updateSecurityPolicyPermissions(SecurityPermissions permissions, SecuritySession session) throws BaseTeamsException
	{
		// The server method takes a list, so the single permissions object is wrapped in an
		// immutable one-element list; several permission sets need one call each.
		service().updateSecurityPolicyPermissions(Collections.singletonList(permissions), session);
	}
}
