package com.eldanex.server.user.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;
import com.eldanex.user.interfaces.UserService;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

/**
 * UserBean on the deployed server, with the internal session: the user counts (the enabled user count
 * is the "All" entry of the count map, the enabled standard and read-only users together), and users
 * created with their participant assets (createEldanexUser).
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
}
