package com.eldanex.asset;

import java.io.Serializable;

/**
 * The undelete options of com.eldanex.asset (the members its callers use).
 */
public class UndeleteOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String hierarchicalProcessingOptions;
	private boolean applyToAllVersions;

	public String getHierarchicalProcessingOptions()
	{
		return hierarchicalProcessingOptions;
	}

	public void setHierarchicalProcessingOptions(String hierarchicalProcessingOptions)
	{
		this.hierarchicalProcessingOptions = hierarchicalProcessingOptions;
	}

	public boolean getApplyToAllVersions()
	{
		return applyToAllVersions;
	}

	public void setApplyToAllVersions(boolean applyToAllVersions)
	{
		this.applyToAllVersions = applyToAllVersions;
	}

}
