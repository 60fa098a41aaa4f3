package com.eldanex.license.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;

/**
 * Local business interface of LicenseBean (the methods it offers inside the server).
 */
public interface LicenseServiceLocal
{
	LicenseInfo getLicenseInfo(SecuritySession session) throws BaseTeamsException;
}
