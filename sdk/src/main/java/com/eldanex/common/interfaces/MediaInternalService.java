package com.eldanex.common.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * Remote business interface of MediaInternalBean: internal media operations.
 */
public interface MediaInternalService
{
	SecuritySession createLocalSession(String loginId) throws BaseTeamsException;
}

