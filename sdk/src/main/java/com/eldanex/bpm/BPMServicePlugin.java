package com.eldanex.bpm;

/**
 * A business process server connector that the server loads by class name (setting BPM/SERVER/BPM_CONCRETE_CLASS).
 */
public interface BPMServicePlugin extends BPMService
{

	/**
	 * Connects the plugin as this user, with the user's validated ticket.
	 */
	void initialize(String loginName, String ticket) throws EldanexBpmException, BpmAuthenticationException, BpmConnectionException;

	/**
	 * @return the access token of the plugin's connection
	 */
	String getBpmAcessToken() throws EldanexBpmException, BpmAuthenticationException, BpmConnectionException;
}
