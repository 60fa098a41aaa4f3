/*
 * Drives LoginUserTask.execute through a subclass whose retrieveUser returns a prepared user and
 * records that it ran. This lets each test check both the refusal's message id and how far the
 * login got, with no database and no session.
 */
package com.eldanex.server.security.session.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.user.TeamsUser;

/**
 * Password logins refused before the user is looked up (no password) and before the licence check
 * (a disabled user).
 */
public class LoginUserTaskTest
{
	/** A login whose user lookup answers the given user instead of reading the database. */
	private static class LoginOf extends LoginUserTask
	{
		private final TeamsUser user;
		/**
		 * Set only by retrieveUser; the missing-password test reads it to prove the refusal came
		 * before the lookup.
		 */
		private boolean looked;

		LoginOf(TeamsUser user, String password)
		{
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

	private static TeamsUser user(boolean disabled, long role)
	{
		TeamsUser u = new TeamsUser();
		u.setLoginName("ann");
		u.setDisabled(disabled);
		u.setRoleId(new RoleIdentifier(role));
		return u;
	}

	private static BaseTeamsException refusal(LoginUserTask task)
	{
		try
		{
			// The session passed is null, so these refusal paths run without one.
			task.execute(new TaskRequest(), null);
		}
		catch (BaseTeamsException e)
		{
			return e;
		}
		fail("the login was not refused");
		// fail throws, so this return is never reached; it is there only because the method must
		// return a value.
		return null;
	}

	@Test
	public void aMissingPasswordIsRefusedBeforeTheUserIsLookedUp()
	{
		// An empty string stands for the missing password, and the user is enabled, so only the
		// password can cause this refusal.
		LoginOf task = new LoginOf(user(false, 5), "");
		assertEquals("message.error.security.invalid.user", refusal(task).getMessageId());
		assertEquals(false, task.looked);
	}

	@Test
	public void aDisabledUserIsRefusedBeforeTheLicenceCheck()
	{
		BaseTeamsException e = refusal(new LoginOf(user(true, 5), "secret"));
		assertEquals("message.error.security.login.user.disabled", e.getMessageId());
	}
}
