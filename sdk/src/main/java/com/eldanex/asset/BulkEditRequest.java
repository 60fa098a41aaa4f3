package com.eldanex.asset;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.metadata.MetadataValue;
import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import java.util.List;
import java.util.Map;

/**
 * A bulk edit job's request: the assets (selection context), the metadata values by section and the
 * security policies to apply.
 */
public class BulkEditRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataValues;
	private EditDataSet.SecurityPolicySection securityPolicies;
	private SelectionContext context;
	private String jobName;
	private String jobType;

	public Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> getMetadataValues()
	{
		return metadataValues;
	}

	public void setMetadataValues(Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataValues)
	{
		this.metadataValues = metadataValues;
	}

	public EditDataSet.SecurityPolicySection getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(EditDataSet.SecurityPolicySection securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}

	/**
	 * The assets the bulk edit applies to.
	 */
	public SelectionContext getContext()
	{
		return context;
	}

	public void setContext(SelectionContext context)
	{
		this.context = context;
	}

	/** The name given to the bulk edit job (null: the default bulk edit job name). */
	public String getJobName()
	{
		return jobName;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	/** The type of the bulk edit job (blank: the default bulk edit job type). */
	public String getJobType()
	{
		return jobType;
	}

	public void setJobType(String jobType)
	{
		this.jobType = jobType;
	}
}
