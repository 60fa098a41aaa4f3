/*
 * Drives the remote user group service through two scenarios, each named from nanoTime so repeated
 * runs do not collide. The first builds a small tree under group 1, checks the null-parent refusal
 * and the child listing, and renames one child between lockUserGroup and unLockUserGroup. The
 * second adds and removes the session's own user inside the same lock pair, then reads the logged
 * actions back from the database.
 */
package com.eldanex.server.security.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * SecurityBean's user groups on the deployed server, with the internal session: two groups made under a
 * new group (change log rows in USER_GROUP_LOG), read back as its children, one renamed under its lock;
 * a group without a parent is refused; users added to a group and removed again, both logged in WORKFLOW_LOGS.
 */
public class SecurityBeanRemoteTest
{
	@Test
	public void groupsAreCreatedUnderTheirParentAndRenamed() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		SecurityService bean = DeployedServer.bean("SecurityBean", SecurityService.class);
		String name = "ug-" + System.nanoTime();
		// Group 1 acts as the root; the returned id becomes the parent of the next two groups.
		TeamsNumberIdentifier parent = bean.createUserGroup(new TeamsNumberIdentifier(1L), new UserGroup(name, "parent", null), session);
		// The -b group is made before -a, yet the test expects -a at index 0 of the children, so
		// the listing is not in creation order.
		bean.createUserGroup(parent, new UserGroup(name + "-b", "second", null), session);
		TeamsNumberIdentifier first = bean.createUserGroup(parent, new UserGroup(name + "-a", "first", null), session);
		try
		{
			bean.createUserGroup(null, new UserGroup(name + "-c", "no parent", null), session);
			fail("a group without a parent was created");
		}
		catch (BaseTeamsException e)
		{
			// Only the message text is checked, and it must mention ParentGroupId.
			assertTrue(e.getMessage(), e.getMessage().contains("ParentGroupId"));
		}

		List children = bean.retrieveUserGroupChildGroups(parent, session);
		assertEquals(2, children.size());
		UserGroup a = (UserGroup) children.get(0);
		assertEquals(name + "-a", a.getName());
		assertEquals(parent, a.getParentId());

		bean.lockUserGroup(first, session);
		a.setName(name + "-renamed");
		// The update sends the object read back from the listing, with only its name changed.
		bean.updateUserGroup(a, session);
		bean.unLockUserGroup(first, Boolean.FALSE, session);
		// The rename is confirmed by a fresh retrieval by id after the unlock.
		UserGroup renamed = (UserGroup) bean.retrieveUserGroups(Collections.singletonList(first), session).get(0);
		assertEquals(name + "-renamed", renamed.getName());
	}

	@Test
	public void usersRemovedFromAGroupAreLogged() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		SecurityService bean = DeployedServer.bean("SecurityBean", SecurityService.class);
		TeamsNumberIdentifier group = bean.createUserGroup(new TeamsNumberIdentifier(1L), new UserGroup("ug-" + System.nanoTime(), "members", null), session);
		// The only member added and removed is the session's own user id, given as a string.
		List users = Collections.singletonList(session.getUserId().asString());
		bean.lockUserGroup(group, session);
		bean.addUserGroupUsers(group, users, session);
		bean.removeUserGroupUsers(group, users, session);
		bean.unLockUserGroup(group, Boolean.FALSE, session);
		// Two USERGROUP log entries for this group are read, and the expected list fixes their
		// order: the add first, then the remove.
		assertEquals(Arrays.asList("ADD_USERS_TO_USER_GROUP", "REMOVE_USERS_FROM_USER_GROUP"), Database.workflowLogs("USERGROUP", group.asString(), 2));
	}
}
