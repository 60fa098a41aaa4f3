package com.eldanex.common.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * Local business interface of MediaInternalBean (the methods it offers inside the server).
 */
public interface MediaInternalServiceLocal
{
	SecuritySession createLocalSession(String loginId) throws BaseTeamsException;
}

