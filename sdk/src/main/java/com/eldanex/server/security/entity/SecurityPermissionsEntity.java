package com.eldanex.server.security.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermission;
import com.eldanex.security.SecurityPermissions;

import java.io.Serializable;

/**
 * Persistent form of the {@link SecurityPermissions} that one user group holds in one security
 * policy (table SECURITY_POLICY_PERMISSIONS): keyed by the policy id and the user group id
 * (the ids of the wrapped permissions), one 'Y'/'N' column per permission.
 */
public class SecurityPermissionsEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SecurityPermissions securityPermissions;

	public SecurityPermissionsEntity()
	{
		this.securityPermissions = new SecurityPermissions();
	}

	/**
	 * An entity holding the given permissions (their policy and user group ids are its key).
	 */
	public SecurityPermissionsEntity(SecurityPermissions securityPermissions)
	{
		this.securityPermissions = securityPermissions;
	}

	public SecurityPermissions getSecurityPermissions()
	{
		return securityPermissions;
	}

	public void setSecurityPermissions(SecurityPermissions securityPermissions)
	{
		this.securityPermissions = securityPermissions;
	}

	/**
	 * Copies the granted values of the given permissions onto this entity's permissions; the
	 * key (policy and user group) stays as it is.
	 */
	public void setSecurityPermissionsGrantedValues(SecurityPermissions newPermissions)
	{
		for (SecurityPermission p : newPermissions.getPermissions())
		{
			SecurityPermission mine = securityPermissions.getPermission(p.getPermissionName());
			if (mine != null)
			{
				mine.setGranted(p.isGranted());
			}
		}
	}

	/** The policy id as a number. */
	public Long getSecurityPolicyId()
	{
		return securityPermissions.getSecurityPolicyIdAsLong();
	}

	public void setSecurityPolicyId(Long id)
	{
		securityPermissions.setSecurityPolicyIdAsLong(id);
	}

	/** The user group id as a number. */
	public Long getUserGroupId()
	{
		return securityPermissions.getUserGroupIdAsLong();
	}

	public void setUserGroupId(Long id)
	{
		securityPermissions.setUserGroupIdAsLong(id);
	}

	private String flag(String permissionName)
	{
		return securityPermissions.getPermission(permissionName).isGranted() ? "Y" : "N";
	}

	/** 'Y' or 'y' grants; anything else (null too) withholds. */
	private void setFlag(String permissionName, String value)
	{
		securityPermissions.getPermission(permissionName).setGranted("Y".equalsIgnoreCase(value));
	}

	public String getAssetViewPermission()
	{
		return flag(SecurityPermissions.ASSET_VIEW);
	}

	public void setAssetViewPermission(String value)
	{
		setFlag(SecurityPermissions.ASSET_VIEW, value);
	}

	public String getSummaryViewPermission()
	{
		return flag(SecurityPermissions.SUMMARY_VIEW);
	}

	public void setSummaryViewPermission(String value)
	{
		setFlag(SecurityPermissions.SUMMARY_VIEW, value);
	}

	public String getPreviewViewPermission()
	{
		return flag(SecurityPermissions.PREVIEW_VIEW);
	}

	public void setPreviewViewPermission(String value)
	{
		setFlag(SecurityPermissions.PREVIEW_VIEW, value);
	}

	public String getProjectViewPermission()
	{
		return flag(SecurityPermissions.PROJECT_VIEW);
	}

	public void setProjectViewPermission(String value)
	{
		setFlag(SecurityPermissions.PROJECT_VIEW, value);
	}

	public String getExportPermission()
	{
		return flag(SecurityPermissions.EXPORT);
	}

	public void setExportPermission(String value)
	{
		setFlag(SecurityPermissions.EXPORT, value);
	}

	public String getSubscribePermission()
	{
		return flag(SecurityPermissions.SUBSCRIBE);
	}

	public void setSubscribePermission(String value)
	{
		setFlag(SecurityPermissions.SUBSCRIBE, value);
	}

	public String getCommentsPermission()
	{
		return flag(SecurityPermissions.COMMENTS);
	}

	public void setCommentsPermission(String value)
	{
		setFlag(SecurityPermissions.COMMENTS, value);
	}

	public String getMetadataEditPermission()
	{
		return flag(SecurityPermissions.METADATA_EDIT);
	}

	public void setMetadataEditPermission(String value)
	{
		setFlag(SecurityPermissions.METADATA_EDIT, value);
	}

	public String getContentEditPermission()
	{
		return flag(SecurityPermissions.CONTENT_EDIT);
	}

	public void setContentEditPermission(String value)
	{
		setFlag(SecurityPermissions.CONTENT_EDIT, value);
	}

	public String getMembershipEditPermission()
	{
		return flag(SecurityPermissions.MEMBERSHIP_EDIT);
	}

	public void setMembershipEditPermission(String value)
	{
		setFlag(SecurityPermissions.MEMBERSHIP_EDIT, value);
	}

	public String getDeleteAssetPermission()
	{
		return flag(SecurityPermissions.DELETE_ASSET);
	}

	public void setDeleteAssetPermission(String value)
	{
		setFlag(SecurityPermissions.DELETE_ASSET, value);
	}

	public String getEditParentsPermission()
	{
		return flag(SecurityPermissions.EDIT_PARENTS);
	}

	public void setEditParentsPermission(String value)
	{
		setFlag(SecurityPermissions.EDIT_PARENTS, value);
	}

	public String getCustomPermission01()
	{
		return flag(SecurityPermissions.CUSTOM_01);
	}

	public void setCustomPermission01(String value)
	{
		setFlag(SecurityPermissions.CUSTOM_01, value);
	}

	public String getCustomPermission02()
	{
		return flag(SecurityPermissions.CUSTOM_02);
	}

	public void setCustomPermission02(String value)
	{
		setFlag(SecurityPermissions.CUSTOM_02, value);
	}

	public String getCustomPermission03()
	{
		return flag(SecurityPermissions.CUSTOM_03);
	}

	public void setCustomPermission03(String value)
	{
		setFlag(SecurityPermissions.CUSTOM_03, value);
	}

	public String getCustomPermission04()
	{
		return flag(SecurityPermissions.CUSTOM_04);
	}

	public void setCustomPermission04(String value)
	{
		setFlag(SecurityPermissions.CUSTOM_04, value);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof SecurityPermissionsEntity))
		{
			return false;
		}
		SecurityPermissionsEntity other = (SecurityPermissionsEntity) o;
		return java.util.Objects.equals(getSecurityPolicyId(), other.getSecurityPolicyId())
				&& java.util.Objects.equals(getUserGroupId(), other.getUserGroupId());
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(getSecurityPolicyId(), getUserGroupId());
	}
}
