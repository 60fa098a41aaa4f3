package com.eldanex.server.user.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.security.UserGroup;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.Database;
import com.eldanex.test.Deliveries;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserService;
import com.weldero.mediamanager.otds.OtdsServices;
import com.weldero.otds.OtdsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * UserBean on the deployed server, with the internal session: the user counts (the enabled user count
 * is the "All" entry of the count map, the enabled standard and read-only users together), users
 * created with their participant assets (createEldanexUser; a login taken is refused), updated and deleted, in OTDS
 * too (updateBasicUser, deleteUser); a user's password reset and mailed, a reset refused while the administrator's
 * address is unset.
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

	/** With only a user group in the criteria, the paged count is the number of users the paged list gives. */
	@Test
	public void pagedCountOfAUserGroupIsItsMemberCount() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		UserCriteria everyone = new UserCriteria();
		everyone.setUserGroupId(new TeamsNumberIdentifier(1L));
		int members = bean.retrievePagedUsers(everyone, 0, 1000, session).size();
		assertTrue(members > 0);
		assertEquals(Integer.valueOf(members), bean.retrievePagedUsersCount(everyone, session));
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

	/**
	 * A user is deleted with its rows, its creation (40007) and deletion (30007) logged in WORKFLOW_LOGS; the session's
	 * own user cannot delete itself.
	 */
	@Test
	public void aUserIsDeleted() throws Exception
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
		assertEquals(Arrays.asList("30007", "40007"), Database.workflowLogs("USER", created.getUserId().asString(), 2));
	}

	private static String otds() throws Exception
	{
		return DeployedServer.bean("SystemBean", SystemService.class).retrieveSystemSettingsUnderComponent("OTDS", "GENERAL", DeployedServer.session())
			.get(new PrefDataId("OTDS", "GENERAL", "OTDS_BASE_URL")).getValue();
	}

	/**
	 * updateBasicUser answers the user with its new names, sent to OTDS; a null first name is refused by the task's
	 * parameter check, before anything is sent to OTDS.
	 */
	@Test
	public void aUserIsUpdatedInOtds() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		String login = "u" + System.nanoTime();
		TeamsUser created = bean.createEldanexUser(user(login, "Ida", "Ives"), new ArrayList(), false, false, null, session);
		try
		{
			bean.updateBasicUser(created.getUserId(), login, "secret", null, "Jones", new RoleIdentifier(2L), session);
			fail("a user without a first name was updated");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("First Name", e.getData().get("ParameterName"));
		}
		TeamsUser updated = bean.updateBasicUser(created.getUserId(), login, "secret", "Jo", "Jones", new RoleIdentifier(2L), session);
		assertEquals("Jo", updated.getFirstName());
		assertEquals("Jones", updated.getLastName());
	}

	/** deleteUser deletes the user in OTDS: the user's sign-in, taken before, is refused afterwards. */
	@Test
	public void aUserIsDeletedInOtds() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		String login = "u" + System.nanoTime();
		TeamsUser created = bean.createEldanexUser(user(login, "Kim", "Kent"), new ArrayList(), false, false, null, session);
		assertNotNull(OtdsServices.requestTicketForExternalUser(otds(), login + "@local", "secret"));
		bean.deleteUser(created.getUserId(), session);
		try
		{
			OtdsServices.requestTicketForExternalUser(otds(), login + "@local", "secret");
			fail("OTDS signed in a deleted user");
		}
		catch (OtdsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	/**
	 * resetUserPasswordByLoginName: PasswordResetEventListener sets a new password of a user with an address in OTDS (its
	 * stand-in signs the user in with that password only) and mails it to the user from the administrator's address (set
	 * as an administrator does); a user without an address is refused.
	 */
	@Test
	public void aResetPasswordIsMailedToTheUser() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		UserService bean = DeployedServer.bean("UserBean", UserService.class);
		TeamsUser user = Mailbox.user("Fay");
		String login = "u" + System.nanoTime();
		bean.createEldanexUser(user(login, "Gus", "Gray"), new ArrayList(), false, false, null, session);
		try (AutoCloseable admin = Deliveries.addedSetting("COMMON", "SERVER", "ADMIN_EMAIL_ADDRESS", "admin@mail.example"))
		{
			try
			{
				bean.resetUserPasswordByLoginName(login);
				fail("a user without an address got a new password");
			}
			catch (BaseTeamsException e)
			{
				assertEquals("message.error.user.no.emailaddress", ((BaseTeamsException) e.getCause()).getMessageId());
			}
			bean.resetUserPasswordByLoginName(user.getLoginName());
		}

		List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
		assertEquals(1, mails.size());
		assertEquals("admin@mail.example", mails.get(0).getFrom()[0].toString());
		assertEquals("The password of " + user.getLoginName() + " has been reset", mails.get(0).getSubject());
		Matcher password = Pattern.compile("Your new password is (\\S+)\n").matcher(Mailbox.text(mails.get(0)));
		assertTrue(password.find());
		assertNotNull(OtdsServices.requestTicketForExternalUser(otds(), user.getLoginName() + "@local", password.group(1)));
		try
		{
			OtdsServices.requestTicketForExternalUser(otds(), user.getLoginName() + "@local", password.group(1) + "x");
			fail("OTDS took another password");
		}
		catch (OtdsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	/**
	 * The administrator's address does not ship: while it is unset a reset is refused, and the user's password in OTDS
	 * stays (its stand-in takes any password of a user whose password was never reset).
	 */
	@Test
	public void aResetIsRefusedWhileTheAdministratorsAddressIsUnset() throws Exception
	{
		TeamsUser user = Mailbox.user("Hal");
		try
		{
			DeployedServer.bean("UserBean", UserService.class).resetUserPasswordByLoginName(user.getLoginName());
			fail("a password was reset without the administrator's address");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("the administrator's email address is null"));
		}
		assertNotNull(OtdsServices.requestTicketForExternalUser(otds(), user.getLoginName() + "@local", "the-old-password"));
	}
}
