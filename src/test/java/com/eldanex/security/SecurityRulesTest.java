package com.eldanex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.user.TeamsUser;

import evsara.admin.security.TSecCtx;

/**
 * Who counts as administrator, which group is the system root, and how policy permissions start.
 */
public class SecurityRulesTest
{
	@Test
	public void onlyTheAdministratorRoleIsSystemAdministrator()
	{
		assertTrue(new SecuritySession(new TSecCtx(1, "1", "admin", 1, "Administrator", "A", null, "d")).isSystemAdministrator());
		assertFalse(new SecuritySession(new TSecCtx(2, "2", "ann", 5, "Editor", "B", null, "d")).isSystemAdministrator());
		assertFalse(TeamsUser.isSystemAdministrator(new RoleIdentifier(5L)));
		assertFalse(new SecuritySession().isSystemAdministrator());
	}

	@Test
	public void onlyGroupOneIsSystemRoot()
	{
		assertTrue(UserGroup.isSystemRootUserGroup(new TeamsNumberIdentifier(1L)));
		assertFalse(UserGroup.isSystemRootUserGroup(new TeamsNumberIdentifier(7L)));
		assertFalse(UserGroup.isSystemRootUserGroup(null));
	}
}
