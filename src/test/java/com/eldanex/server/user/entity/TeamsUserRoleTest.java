package com.eldanex.server.user.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.eldanex.role.RoleIdentifier;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;

/**
 * A user's role is stored in USERS.GROUP_ID: the role a caller gives a user is the group id the
 * entity stores, and a user read back from storage carries it as its role id (which the login's
 * session creation and licence check read).
 */
public class TeamsUserRoleTest
{
	@Test
	public void theRoleIsStoredAsTheGroupIdAndReadBackAsTheRole()
	{
		TeamsUser given = new TeamsUser();
		given.setUserId("7");
		given.setLoginName("ann");
		given.setDomainName("corp");
		given.setLicenseType(UserConstants.LicenseType.values()[0]);
		given.setRoleId(new RoleIdentifier(3L));

		TeamsUserEntity stored = new TeamsUserEntity();
		stored.setTeamsUser(given);
		assertEquals(Long.valueOf(3), stored.getGroupId());

		assertEquals(Long.valueOf(3), stored.getTeamsUser().getRoleId().getTeamsNumberId());
	}
}
