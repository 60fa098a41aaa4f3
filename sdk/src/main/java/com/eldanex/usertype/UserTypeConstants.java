package com.eldanex.usertype;

/**
 * Constants of user types: which user type names a fresh or an upgraded installation accepts.
 */
public class UserTypeConstants
{
	public static final String[] VALID_USER_TYPE_FOR_FRESH_INSTALLATION = { "INTERNAL", "STANDARD", "REGISTERED_CONSUMER" };

	public static final String[] VALID_USER_TYPE_FOR_UPGRADE_INSTALLATION = { "INTERNAL", "STANDARD", "REGISTERED_CONSUMER" };
}
