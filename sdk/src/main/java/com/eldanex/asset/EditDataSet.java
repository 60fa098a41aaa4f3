package com.eldanex.asset;

import java.io.Serializable;
import com.eldanex.security.SecurityPolicy;

/**
 * The edit data set of com.eldanex.asset (the members its callers use).
 */
public class EditDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private EditDataSet.SecurityPolicySection securityPolicies;

	public EditDataSet.SecurityPolicySection getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(EditDataSet.SecurityPolicySection securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}

	/** CategorySection values. */
	public static enum CategorySection { NONE }

	/** SecurityPolicySection values. */
	public static enum SecurityPolicySection { NONE }

	/** EDIT_MODE values. */
	public static enum EDIT_MODE { APPEND, REMOVE, REPLACE }

}
