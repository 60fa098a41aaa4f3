/*
 * Serializable holder for what is read about one asset: categories, common fields, assigned
 * vocabulary terms, links, user groups, security policy ids and a status message. It has only the
 * implicit no-argument constructor, so every field starts null and is filled through its setter;
 * the getters return the stored arrays themselves, not copies.
 */
package evsara.uoi.engine;

import java.io.Serializable;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;

import evsara.common.xdr.StatMsg;

/**
 * The uoi metadata of evsara.uoi.engine (the members its callers use).
 */
public class UoiMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private CategoryData[] categoryData;
	private UoiMetaCommonFields commonFields;
	/**
	 * Each entry is one assigned vocabulary term with its node and group ids, path, description
	 * and status.
	 */
	private NodeData[] nodeData;
	private LinkData[] linkData;
	private String[] userGroups;
	/**
	 * Ids of the security policies applied to the asset, held as TeamsNumberIdentifier values.
	 */
	private TeamsNumberIdentifier[] securityPolicyIdArr;
	/**
	 * Status of the read, using the same StatMsg type that UoiMetaFields carries.
	 */
	private StatMsg statMsg;

	public CategoryData[] getCategoryData()
	{
		return categoryData;
	}

	public void setCategoryData(CategoryData[] categoryData)
	{
		this.categoryData = categoryData;
	}

	public UoiMetaCommonFields getCommonFields()
	{
		return commonFields;
	}

	public void setCommonFields(UoiMetaCommonFields commonFields)
	{
		this.commonFields = commonFields;
	}

	public NodeData[] getNodeData()
	{
		return nodeData;
	}

	public void setNodeData(NodeData[] nodeData)
	{
		this.nodeData = nodeData;
	}

	public LinkData[] getLinkData()
	{
		return linkData;
	}

	public void setLinkData(LinkData[] linkData)
	{
		this.linkData = linkData;
	}

	public String[] getUserGroups()
	{
		return userGroups;
	}

	public void setUserGroups(String[] userGroups)
	{
		this.userGroups = userGroups;
	}

	public TeamsNumberIdentifier[] getSecurityPolicyIdArr()
	{
		return securityPolicyIdArr;
	}

	public void setSecurityPolicyIdArr(TeamsNumberIdentifier[] securityPolicyIdArr)
	{
		this.securityPolicyIdArr = securityPolicyIdArr;
	}


	public StatMsg getStatMsg()
	{
		return statMsg;
	}

	public void setStatMsg(StatMsg statMsg)
	{
		this.statMsg = statMsg;
	}
}
