package com.eldanex.security;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * Constants of user groups: the ids of the groups every installation has.
 */
public class UserGroupConstants
{
	/** The Everyone group, root of the user group hierarchy, to which every user belongs. */
	public static final TeamsNumberIdentifier EVERYONE_USER_GROUP_ID = new TeamsNumberIdentifier(1L);

	/** The system root user group (the Everyone group). */
	public static final TeamsNumberIdentifier SYSTEM_ROOT_USER_GROUP_ID = EVERYONE_USER_GROUP_ID;
}
