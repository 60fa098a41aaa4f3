/*
 * Runs the task that changes a container type's allowed child types directly, under a session
 * built in memory for a user who is not a system administrator. The test expects the
 * edit-permission refusal. The identifiers passed need not name existing types for this check.
 */
package com.eldanex.server.container.admin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import evsara.admin.security.TSecCtx;

/**
 * Changing which container types a container type may hold is, as the other changes of container types,
 * for system administrators only.
 */
public class UpdateChildContainerTypesTaskTest
{
	@Test
	public void nonAdministratorIsRefused() throws Exception
	{
		// The session wraps a security context for a user in an Editor role, built from the values
		// given here, so no server login is involved.
		SecuritySession editor = new SecuritySession(new TSecCtx(2, "2", "ann", 5, "Editor", "B", null, "d"));
		try
		{
			new UpdateChildContainerTypesTask(new TeamsIdentifier("PARENT.TYPE"), Arrays.asList(new TeamsIdentifier("CHILD.TYPE")))
					.execute(new TaskRequest(), editor);
			fail("a non-administrator changed the child types of a container type");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.security.invalid.permission.edit", e.getMessageId());
		}
	}
}
