/*
 * Holds one pairing of a security policy id with the id of the object it is assigned to; both
 * fields start null until set.
 */
package com.eldanex.security;

import java.io.Serializable;

/**
 * The assignment of a security policy to an asset (uoi).
 */
public class SecurityPolicyUOIS implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long secPolicyId;
	private String uoiId;

	public SecurityPolicyUOIS()
	{
	}

	public Long getSecPolicyId()
	{
		return secPolicyId;
	}

	public void setSecPolicyId(Long secPolicyId)
	{
		this.secPolicyId = secPolicyId;
	}

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}
}
