/*
 * Remote contract for looking up brandings by user, by id, or by locale and type, for adding one
 * together with a configuration file, and for deleting one or making it the default. The lookup
 * methods declare NoBrandingExistsException besides BaseTeamsException.
 */
package com.eldanex.branding.interfaces;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import java.io.File;

/**
 * Remote business interface of BrandingBean (the methods it offers to clients).
 */
public interface BrandingService
{
	Branding retrieveBranding(UserIdentifier userIdentifier, SecuritySession securitySession) throws NoBrandingExistsException, BaseTeamsException;

	/**
	 * This method and retrieveBrandingForLocale take no SecuritySession, unlike the others.
	 */
	Branding retrieveBrandingById(TeamsIdentifier brandingId) throws NoBrandingExistsException, BaseTeamsException;

	/**
	 * The configuration arrives as a separate File next to the Branding; the new identifier is
	 * returned.
	 */
	TeamsIdentifier addBranding(Branding branding, File brandingConfiguration, SecuritySession securitySession) throws BaseTeamsException;

	void deleteBranding(Branding branding, SecuritySession securitySession) throws BaseTeamsException;

	void setDefaultBranding(Branding branding,SecuritySession securitySession) throws BaseTeamsException;

	Branding retrieveBrandingForLocale(String locale, String brandingType) throws NoBrandingExistsException, BaseTeamsException;
}
