package com.eldanex.security;

import java.io.Serializable;

/**
 * An array of security policies, as the policy services pass them.
 */
public class SecurityPolicyArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SecurityPolicy[] securityPolicies;

	public SecurityPolicyArray()
	{
	}

	public SecurityPolicy[] getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(SecurityPolicy[] securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}
}
