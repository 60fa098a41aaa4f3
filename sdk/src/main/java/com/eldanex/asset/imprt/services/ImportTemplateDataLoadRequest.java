/*
 * Serializable set of three boolean flags, all false by default, passed to the import template
 * retrieval methods. They correspond to the metadata, security policies and categories an
 * ImportTemplate carries.
 */
package com.eldanex.asset.imprt.services;

import java.io.Serializable;

/**
 * The import template data load request of com.eldanex.asset.imprt.services (the members its callers use).
 */
public class ImportTemplateDataLoadRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Default false, like the other two flags, until a setter changes it.
	 */
	private boolean loadMetadata;
	private boolean loadSecurityPolicies;
	private boolean loadCategories;

	public boolean isLoadMetadata()
	{
		return loadMetadata;
	}

	public void setLoadMetadata(boolean loadMetadata)
	{
		this.loadMetadata = loadMetadata;
	}

	public boolean isLoadSecurityPolicies()
	{
		return loadSecurityPolicies;
	}

	public void setLoadSecurityPolicies(boolean loadSecurityPolicies)
	{
		this.loadSecurityPolicies = loadSecurityPolicies;
	}

	public boolean isLoadCategories()
	{
		return loadCategories;
	}

	public void setLoadCategories(boolean loadCategories)
	{
		this.loadCategories = loadCategories;
	}

}
