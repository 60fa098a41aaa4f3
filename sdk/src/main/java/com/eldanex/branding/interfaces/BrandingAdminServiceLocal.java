/*
 * In-server contract for branding administration, matching BrandingAdminService method for method:
 * listing, reading, adding, updating and deleting brandings, plus linking them to user groups.
 * Each call carries a SecuritySession and may throw BaseTeamsException, so keep both interfaces'
 * signatures in step when changing either.
 */
package com.eldanex.branding.interfaces;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroupBranding;
import java.util.List;

/**
 * Local business interface of BrandingAdminBean (the methods it offers inside the server).
 */
public interface BrandingAdminServiceLocal
{
	List<Branding> retrieveAllBrandings(SecuritySession securitySession) throws BaseTeamsException;

	Branding retrieveBrandingById(TeamsIdentifier brandingId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Yields the new branding's identifier, for use with retrieveBrandingById, updateBranding
	 * callers and deleteBranding.
	 */
	TeamsIdentifier addBranding(Branding branding, SecuritySession securitySession) throws BaseTeamsException;

	void updateBranding(Branding branding, SecuritySession securitySession) throws BaseTeamsException;

	void deleteBranding(TeamsIdentifier brandingId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Group ids are number identifiers, unlike branding ids; deleteUserGroupBranding needs the
	 * same group and branding pair.
	 */
	void addUserGroupBranding(TeamsNumberIdentifier userGroupId, TeamsIdentifier brandingId,SecuritySession securitySession) throws BaseTeamsException;

	Branding retrieveBrandingForUserGroup(TeamsNumberIdentifier userGroupId,SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Neither current-user method receives a user id; the security session supplies who the user
	 * is.
	 */
	List<Branding> retrieveBrandingsForCurrentUser(SecuritySession securitySession) throws BaseTeamsException;

	List<UserGroupBranding> retrieveUserGroupBrandingsForCurrentUser(SecuritySession securitySession) throws BaseTeamsException;

	void deleteUserGroupBranding(TeamsNumberIdentifier userGroupId,TeamsIdentifier brandingId,SecuritySession securitySession) throws BaseTeamsException;
}
