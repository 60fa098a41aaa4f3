/*
 * Serializable value holder for an import template: its id and name, the id of its metadata model,
 * its creator and timestamps, two permission flags, a metadata collection, security policies and
 * category terms. Setters store and getters return the very references given, with no checks,
 * copies or defaults. A list or Date passed in is therefore shared with the caller, and a change
 * on either side shows on the other.
 */
package com.eldanex.asset.imprt;

import java.io.Serializable;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.vocabulary.Term;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The import template of com.eldanex.asset.imprt (the members its callers use).
 */
public class ImportTemplate implements Serializable
{
	/**
	 * Fixed serial version, so client and server can exchange instances as long as both hold a
	 * compatible form of this class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String metadataModelId;
	private String createdBy;
	/**
	 * Date is mutable and is kept by reference, so a caller that changes its own Date object also
	 * changes this template's created date.
	 */
	private Date createdDate;
	private Date updateDate;
	/**
	 * Both permission flags are false until set.
	 */
	private boolean canDelete;
	private boolean canEdit;
	/**
	 * The field name is spelled this way and its accessor names match it.
	 */
	private MetadataCollection metadatCollection;
	/**
	 * Null until set; no empty list is supplied by default.
	 */
	private List<SecurityPolicy> securityPolicyList;
	private List<Term> categoryList;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMetadataModelId()
	{
		return metadataModelId;
	}

	public void setMetadataModelId(String metadataModelId)
	{
		this.metadataModelId = metadataModelId;
	}

	public String getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}

	public Date getCreatedDate()
	{
		return createdDate;
	}

	public void setCreatedDate(Date createdDate)
	{
		this.createdDate = createdDate;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public void setCanDelete(boolean canDelete)
	{
		this.canDelete = canDelete;
	}

	public void setCanEdit(boolean canEdit)
	{
		this.canEdit = canEdit;
	}

	public MetadataCollection getMetadatCollection()
	{
		return metadatCollection;
	}

	public void setMetadatCollection(MetadataCollection metadatCollection)
	{
		this.metadatCollection = metadatCollection;
	}

	public List<SecurityPolicy> getSecurityPolicyList()
	{
		return securityPolicyList;
	}

	public void setSecurityPolicyList(List<SecurityPolicy> securityPolicyList)
	{
		this.securityPolicyList = securityPolicyList;
	}

	public List<Term> getCategoryList()
	{
		return categoryList;
	}

	public void setCategoryList(List<Term> categoryList)
	{
		this.categoryList = categoryList;
	}

}
