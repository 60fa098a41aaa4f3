package com.eldanex.license.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;

/**
 * Remote business interface of LicenseBean (the methods it offers to clients).
 */
public interface LicenseService
{
	LicenseInfo getLicenseInfo(SecuritySession session) throws BaseTeamsException;
}
