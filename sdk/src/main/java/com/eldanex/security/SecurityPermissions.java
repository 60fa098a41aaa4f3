/*
 * Holds a fixed set of sixteen named permissions for one pairing of security policy and user
 * group. The constructor fills an insertion-ordered map with one SecurityPermission per name in
 * PERMISSION_NAMES, all withheld. The typed getters and setters then read and write those entries
 * through granted and grant. copy gives an independent copy of the permission values, while the
 * two identifiers are shared.
 */
package com.eldanex.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * The permissions a user group holds through one security policy: view, export, edit, delete,
 * subscribe, comment and four custom permissions, each a {@link SecurityPermission} named by its
 * message key.
 */
public class SecurityPermissions implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Gives every permission name the shape of a message key, e.g. ASSET_VIEW is
	 * "text.securityPolicy.permission.AssetViewPermission".
	 */
	private static final String PREFIX = "text.securityPolicy.permission.";

	public static final String ASSET_VIEW = PREFIX + "AssetViewPermission";
	public static final String SUMMARY_VIEW = PREFIX + "SummaryViewPermission";
	public static final String PREVIEW_VIEW = PREFIX + "PreviewViewPermission";
	public static final String PROJECT_VIEW = PREFIX + "ProjectViewPermission";
	public static final String EXPORT = PREFIX + "ExportPermission";
	public static final String SUBSCRIBE = PREFIX + "SubscribePermission";
	public static final String COMMENTS = PREFIX + "CommentsPermission";
	public static final String METADATA_EDIT = PREFIX + "MetaDataEditPermission";
	public static final String CONTENT_EDIT = PREFIX + "ContentEditPermission";
	public static final String MEMBERSHIP_EDIT = PREFIX + "MembershipEditPermission";
	public static final String DELETE_ASSET = PREFIX + "DeleteAssetPermission";
	public static final String EDIT_PARENTS = PREFIX + "EditParentsPermission";
	public static final String CUSTOM_01 = PREFIX + "Custom01Permission";
	public static final String CUSTOM_02 = PREFIX + "Custom02Permission";
	public static final String CUSTOM_03 = PREFIX + "Custom03Permission";
	public static final String CUSTOM_04 = PREFIX + "Custom04Permission";

	/**
	 * The order here fixes the iteration order of the permissions map, and with it the output of
	 * getPermissions, getPermissionList, toString and the name lists. A new permission needs a
	 * constant here and its own accessors.
	 */
	private static final String[] PERMISSION_NAMES = { ASSET_VIEW, SUMMARY_VIEW, PREVIEW_VIEW, PROJECT_VIEW, EXPORT,
			SUBSCRIBE, COMMENTS, METADATA_EDIT, CONTENT_EDIT, MEMBERSHIP_EDIT, DELETE_ASSET, EDIT_PARENTS, CUSTOM_01,
			CUSTOM_02, CUSTOM_03, CUSTOM_04 };

	private TeamsNumberIdentifier securityPolicyId;
	private TeamsNumberIdentifier userGroupId;
	/**
	 * Keys are fixed by the constructor and never added or removed. The SecurityPermission values
	 * are mutable and are handed out to callers as is.
	 */
	private final Map<String, SecurityPermission> permissions = new LinkedHashMap<String, SecurityPermission>();

	/**
	 * Permissions with nothing granted.
	 */
	public SecurityPermissions()
	{
		for (String name : PERMISSION_NAMES)
		{
			// Each entry starts withheld. SecurityPermission itself defaults editable to true and
			// childDifferent to false.
			permissions.put(name, new SecurityPermission(name, false));
		}
	}

	/**
	 * @return the names of all permissions, in their fixed order
	 */
	public static String[] getPermissionNames()
	{
		// Returns a clone so that callers cannot change the shared array.
		return PERMISSION_NAMES.clone();
	}

	/**
	 * @return the names of all permissions, in their fixed order
	 */
	public static List<String> getPermissionNameList()
	{
		// Arrays.asList writes through to PERMISSION_NAMES, so the unmodifiable wrapper is what
		// keeps set calls from changing it.
		return Collections.unmodifiableList(Arrays.asList(PERMISSION_NAMES));
	}

	/**
	 * @return permissions with nothing granted
	 */
	public static SecurityPermissions getAllFalseSecurityPermissions()
	{
		return new SecurityPermissions();
	}

	/**
	 * @return the permission of that name, or null for an unknown name
	 */
	public SecurityPermission getPermission(String permissionName)
	{
		return permissions.get(permissionName);
	}

	/**
	 * @return all permissions, in their fixed order
	 */
	public SecurityPermission[] getPermissions()
	{
		// The array is new, but its elements are the live permission objects, so changing one
		// changes this instance.
		return permissions.values().toArray(new SecurityPermission[permissions.size()]);
	}

	/**
	 * @return all permissions, in their fixed order
	 */
	public List<SecurityPermission> getPermissionList()
	{
		// The list is new, but its elements are the live permission objects.
		return new ArrayList<SecurityPermission>(permissions.values());
	}

	/**
	 * Grants or withholds every permission.
	 */
	public void setAllPermissions(boolean granted)
	{
		// Only the granted flag changes. Editable and childDifferent keep their values.
		for (SecurityPermission p : permissions.values())
		{
			p.setGranted(granted);
		}
	}

	/**
	 * @return true when no permission is granted
	 */
	public boolean allPermissionsAreFalse()
	{
		// Returns false at the first granted entry. The map always holds sixteen entries, so the
		// loop is never empty.
		for (SecurityPermission p : permissions.values())
		{
			if (p.isGranted())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a copy with the same policy, user group and permission values (granted, editable,
	 *         child different)
	 */
	public SecurityPermissions copy()
	{
		// The new instance already holds sixteen fresh entries. Values are copied into them rather
		// than sharing objects, so edits to the copy do not reach this instance.
		SecurityPermissions copy = new SecurityPermissions();
		copy.securityPolicyId = securityPolicyId;
		copy.userGroupId = userGroupId;
		for (SecurityPermission p : permissions.values())
		{
			// Never null, because both maps are built from the same fixed names.
			SecurityPermission c = copy.permissions.get(p.getPermissionName());
			c.setGranted(p.isGranted());
			c.setEditable(p.isEditable());
			c.setChildDifferent(p.isChildDifferent());
		}
		return copy;
	}

	/**
	 * Precondition: name must be one of PERMISSION_NAMES. Any other name gets null from the map
	 * and throws a NullPointerException, and the same holds for grant.
	 */
	private boolean granted(String name)
	{
		return permissions.get(name).isGranted();
	}

	private void grant(String name, boolean granted)
	{
		permissions.get(name).setGranted(granted);
	}

	public TeamsNumberIdentifier getSecurityPolicyId()
	{
		return securityPolicyId;
	}

	public void setSecurityPolicyId(TeamsNumberIdentifier securityPolicyId)
	{
		this.securityPolicyId = securityPolicyId;
	}

	public Long getSecurityPolicyIdAsLong()
	{
		// Null-safe conversion: no policy id gives null rather than an exception.
		return securityPolicyId == null ? null : securityPolicyId.getTeamsNumberId();
	}

	public void setSecurityPolicyIdAsLong(Long id)
	{
		// For example, 42L stores new TeamsNumberIdentifier(42), and null clears the id.
		this.securityPolicyId = id == null ? null : new TeamsNumberIdentifier(id);
	}

	public TeamsNumberIdentifier getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(TeamsNumberIdentifier userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public Long getUserGroupIdAsLong()
	{
		return userGroupId == null ? null : userGroupId.getTeamsNumberId();
	}

	public void setUserGroupIdAsLong(Long id)
	{
		this.userGroupId = id == null ? null : new TeamsNumberIdentifier(id);
	}

	/**
	 * Each get/set pair below reads or writes the one entry named by its constant.
	 */
	public boolean getAssetViewPermission() { return granted(ASSET_VIEW); }
	public void setAssetViewPermission(boolean b) { grant(ASSET_VIEW, b); }
	public boolean getSummaryViewPermission() { return granted(SUMMARY_VIEW); }
	public void setSummaryViewPermission(boolean b) { grant(SUMMARY_VIEW, b); }
	public boolean getPreviewViewPermission() { return granted(PREVIEW_VIEW); }
	public void setPreviewViewPermission(boolean b) { grant(PREVIEW_VIEW, b); }
	public boolean getProjectViewPermission() { return granted(PROJECT_VIEW); }
	public void setProjectViewPermission(boolean b) { grant(PROJECT_VIEW, b); }
	public boolean getExportPermission() { return granted(EXPORT); }
	public void setExportPermission(boolean b) { grant(EXPORT, b); }
	public boolean getSubscribePermission() { return granted(SUBSCRIBE); }
	public void setSubscribePermission(boolean b) { grant(SUBSCRIBE, b); }
	public boolean getCommentsPermission() { return granted(COMMENTS); }
	public void setCommentsPermission(boolean b) { grant(COMMENTS, b); }
	public boolean getMetadataEditPermission() { return granted(METADATA_EDIT); }
	public void setMetadataEditPermission(boolean b) { grant(METADATA_EDIT, b); }
	public boolean getContentEditPermission() { return granted(CONTENT_EDIT); }
	public void setContentEditPermission(boolean b) { grant(CONTENT_EDIT, b); }
	public boolean getMembershipEditPermission() { return granted(MEMBERSHIP_EDIT); }
	public void setMembershipEditPermission(boolean b) { grant(MEMBERSHIP_EDIT, b); }
	public boolean getDeleteAssetPermission() { return granted(DELETE_ASSET); }
	public void setDeleteAssetPermission(boolean b) { grant(DELETE_ASSET, b); }
	public boolean getEditParentsPermission() { return granted(EDIT_PARENTS); }
	public void setEditParentsPermission(boolean b) { grant(EDIT_PARENTS, b); }
	public boolean getCustomPermission01() { return granted(CUSTOM_01); }
	public void setCustomPermission01(boolean b) { grant(CUSTOM_01, b); }
	public boolean getCustomPermission02() { return granted(CUSTOM_02); }
	public void setCustomPermission02(boolean b) { grant(CUSTOM_02, b); }
	public boolean getCustomPermission03() { return granted(CUSTOM_03); }
	public void setCustomPermission03(boolean b) { grant(CUSTOM_03, b); }
	public boolean getCustomPermission04() { return granted(CUSTOM_04); }
	public void setCustomPermission04(boolean b) { grant(CUSTOM_04, b); }

	@Override
	public String toString()
	{
		// Lists the entries in fixed order using SecurityPermission.toString, e.g.
		// "text.securityPolicy.permission.AssetViewPermission=false".
		return "SecurityPermissions[policy=" + securityPolicyId + ", group=" + userGroupId + ", " + permissions.values() + "]";
	}
}
