/*
 * Serializable full metadata record for one UOI: category, node and link data arrays, the common
 * fields, user group names, security policy ids and a StatMsg status. Each field starts null and
 * is stored as given by its setter.
 */
package evsara.uoi.engine;

import java.io.Serializable;
import com.eldanex.security.SecurityPolicy;

/**
 * The uoi metadata of evsara.uoi.engine (the members its callers use).
 */
public class UoiMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private CategoryData[] categoryData;
	/**
	 * Same UoiMetaCommonFields type that UoiMetaFields holds, so one instance can be shared by
	 * reference between both holders.
	 */
	private UoiMetaCommonFields commonFields;
	private NodeData[] nodeData;
	private LinkData[] linkData;
	private String[] userGroups;
	/**
	 * Nothing here ties this array's length to userGroups or to any other array.
	 */
	private com.eldanex.entity.TeamsNumberIdentifier[] securityPolicyIdArr;
	private evsara.common.xdr.StatMsg statMsg;

	/**
	 * Returns the stored array itself; changing its elements changes this record.
	 */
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

	public com.eldanex.entity.TeamsNumberIdentifier[] getSecurityPolicyIdArr()
	{
		return securityPolicyIdArr;
	}

	public void setSecurityPolicyIdArr(com.eldanex.entity.TeamsNumberIdentifier[] securityPolicyIdArr)
	{
		this.securityPolicyIdArr = securityPolicyIdArr;
	}


	public evsara.common.xdr.StatMsg getStatMsg()
	{
		return statMsg;
	}

	public void setStatMsg(evsara.common.xdr.StatMsg statMsg)
	{
		this.statMsg = statMsg;
	}
}
