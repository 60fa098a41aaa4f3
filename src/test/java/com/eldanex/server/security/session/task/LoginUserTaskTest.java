/*
 * Runs LoginUserTask.execute through a subclass that returns a chosen user instead of reading the
 * database, and checks the message id of the BaseTeamsException each refusal raises. Before each
 * test the licence-file system property is pointed at a path in a directory that does not exist,
 * and afterwards the earlier value is put back or the property cleared. Together the cases fix the
 * order of the checks: password, then user lookup, then disabled state, then licence.
 */
package com.eldanex.server.security.session.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.util.NastyLicenseFileUtil;
import com.eldanex.user.TeamsUser;

/**
 * The ways a password login is refused before a session is made: no password, an unknown user, a
 * disabled user, and - for every enabled user - the licence check, which refuses while no
 * verifiable licence is installed.
 */
public class LoginUserTaskTest
{
	/**
	 * Value seen before the test, or null if the property was unset, so restore knows whether to
	 * clear or reset it.
	 */
	private String savedLicenseFile;

	/** A login whose user lookup answers the given user instead of reading the database. */
	private static class LoginOf extends LoginUserTask
	{
		private final TeamsUser user;
		/**
		 * Set when retrieveUser runs, so a test can show the lookup was skipped.
		 */
		private boolean looked;

		LoginOf(TeamsUser user, String password)
		{
			// Login name and client host are fixed; only the password and the returned user vary
			// between tests.
			super("ann", password, "client-host");
			this.user = user;
		}

		@Override
		protected TeamsUser retrieveUser(TaskRequest request, SecuritySession session)
		{
			looked = true;
			return user;
		}
	}

	@Before
	public void noLicence()
	{
		savedLicenseFile = System.getProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY);
		// The directory no-such-dir is not created, so no licence file can be found at this path.
		System.setProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "no-such-dir/teams.lic").getPath());
	}

	@After
	public void restore()
	{
		if (savedLicenseFile == null)
			System.clearProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY);
		else
			System.setProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY, savedLicenseFile);
	}

	private static TeamsUser user(boolean disabled, long role)
	{
		TeamsUser u = new TeamsUser();
		u.setLoginName("ann");
		u.setDisabled(disabled);
		u.setRoleId(new RoleIdentifier(role));
		return u;
	}

	/**
	 * Returns whatever execute threw; a login that completes fails the test, and the return after
	 * fail only satisfies the compiler.
	 */
	private static BaseTeamsException refusal(LoginUserTask task)
	{
		try
		{
			// No session is passed; each refusal checked here happens without one.
			task.execute(new TaskRequest(), null);
		}
		catch (BaseTeamsException e)
		{
			return e;
		}
		fail("the login was not refused");
		return null;
	}

	@Test
	public void anEnabledUserIsRefusedByTheLicenceCheck()
	{
		BaseTeamsException e = refusal(new LoginOf(user(false, 5), "secret"));
		assertEquals("message.error.license.not.found", e.getMessageId());
	}

	@Test
	public void aMissingPasswordIsRefusedBeforeTheUserIsLookedUp()
	{
		LoginOf task = new LoginOf(user(false, 5), "");
		assertEquals("message.error.security.invalid.user", refusal(task).getMessageId());
		// The empty password stops the task before retrieveUser is called.
		assertEquals(false, task.looked);
	}

	@Test
	public void anUnknownUserIsRefusedAsInvalidUser()
	{
		BaseTeamsException e = refusal(new LoginOf(null, "secret"));
		assertEquals("message.error.security.invalid.user", e.getMessageId());
		// A null user from the lookup gives the invalid-user refusal with its matching error code.
		assertEquals(ErrorCode.SECURITY.INVALID_USER, e.getErrorCode());
	}

	@Test
	public void aDisabledUserIsRefusedBeforeTheLicenceCheck()
	{
		BaseTeamsException e = refusal(new LoginOf(user(true, 5), "secret"));
		assertEquals("message.error.security.login.user.disabled", e.getMessageId());
	}
}
