package com.eldanex.bpm;

import com.eldanex.security.SecuritySession;

/**
 * Gives the business process service for a user.
 */
public interface BPMServiceFactory
{

	BPMService getBPMService(String loginUserId, SecuritySession securitySession)
		throws EldanexBpmException, BpmAuthenticationException, BpmConnectionException;
}
