package com.eldanex.server.user.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * UserBean on the deployed server, with the internal session: the user counts (the enabled user count
 * is the "All" entry of the count map, the enabled standard and read-only users together), users
 * created with their participant assets (createEldanexUser; a login taken is refused), updated and deleted.
 */
public class UserBeanRemoteTest
{
	@Test
	public void enabledUserCountIsTheSumOfTheEnabledTypes() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		Map<String, Integer> counts = bean.retrieveUserTypeToCountMap(session);
		int enabled = counts.get("StandardEnabled") + counts.get("ReadOnlyEnabled");
		assertEquals(Integer.valueOf(enabled), counts.get("All"));
		assertEquals(Integer.valueOf(enabled), bean.retrieveEnabledUserCount(session));
	}

	private static TeamsUser user(String login, String firstName, String lastName)
	{
		TeamsUser user = new TeamsUser();
		user.setLoginName(login);
		user.setDomainName("local");
		user.setRoleId(new RoleIdentifier(2L));
		ParticipantData participant = new ParticipantData();
		participant.setFirstName(firstName);
		participant.setLastName(lastName);
		user.setParticipant(participant);
		return user;
	}

	/** Users with a role of no editing feature are read-only (no licence count); names are "last, first". */
	@Test
	public void usersAreCreatedWithTheirParticipants() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		String login = "u" + System.nanoTime();
		try
		{
			bean.createEldanexUser(user(login + "x", "", "Nobody"), new ArrayList(), false, false, null, session);
			fail("a user without a first name was created");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("Teams User first name", e.getData().get("ParameterName"));
		}
		bean.createEldanexUser(user(login + "a", "Ann", "Able"), new ArrayList(), false, false, null, session);
		bean.createEldanexUser(user(login + "b", "Bob", "Baker"), new ArrayList(), false, false, null, session);
		try
		{
			bean.createEldanexUser(user(login + "a", "Al", "Other"), new ArrayList(), false, false, null, session);
			fail("a second user with the same login was created");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.user.create.duploginname", e.getMessageId());
		}

		TeamsUser[] read = bean.retrieveTeamsUsersByLoginName(new String[] { login + "a", login + "b", login + "x" }, session);
		assertEquals(2, read.length);
		for (TeamsUser user : read)
		{
			String expected = user.getLoginName().endsWith("a") ? "Able, Ann" : "Baker, Bob";
			assertEquals(expected, user.getName());
			assertNotNull(user.getUserId());
		}
		assertEquals(UserConstants.LicenseType.ReadOnly, read[0].getLicenseType());
	}

	/**
	 * An update disables and renames a user (an enabled user's update reads the licence, which is refused) and keeps
	 * it in the root group (1, which every user is in); an unknown user is refused.
	 */
	@Test
	public void aUserIsUpdatedInItsGroups() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		String login = "u" + System.nanoTime();
		TeamsUser created = bean.createEldanexUser(user(login, "Cy", "Cole"), new ArrayList(), false, false, null, session);
		created.getParticipant().setFirstName("Dee");
		created.setDisabled(true);
		bean.updateEldanexUser(created, new ArrayList(), false, false, null, false, session);
		assertEquals("Cole, Dee", bean.retrieveTeamsUsersByLoginName(new String[] { login }, session)[0].getName());
		List<Long> groups = new ArrayList<Long>();
		for (UserGroup group : bean.retrieveUsersUserGroups(created.getUserId(), null, session))
		{
			groups.add(group.getId().getTeamsNumberId());
		}
		assertEquals(Arrays.asList(1L), groups);

		created.setUserId(new UserIdentifier("none-" + login));
		try
		{
			bean.updateEldanexUser(created, new ArrayList(), false, false, null, false, session);
			fail("an unknown user was updated");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.user.update.nouser", e.getMessageId());
		}
	}

	/** A user is deleted with its rows; the session's own user cannot delete itself. */
	@Test
	public void aUserIsDeleted() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		try
		{
			bean.deleteEldanexUser(session.getUserId(), session);
			fail("the session's user deleted itself");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.user.self.delete.notallowed", e.getMessageId());
		}
		String login = "u" + System.nanoTime();
		TeamsUser created = bean.createEldanexUser(user(login, "Eve", "Ede"), new ArrayList(), false, false, null, session);
		bean.deleteEldanexUser(created.getUserId(), session);
		assertEquals(0, bean.retrieveTeamsUsersByLoginName(new String[] { login }, session).length);
	}
}
