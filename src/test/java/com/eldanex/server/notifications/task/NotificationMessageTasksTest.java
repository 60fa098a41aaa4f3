/*
 * Runs the update task with an empty message list and expects a BaseTeamsException whose data
 * names the rejected parameter.
 */
package com.eldanex.server.notifications.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.notifications.OtmmNotificationMessage;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The notification bean refuses to update an empty list of notification messages.
 */
public class NotificationMessageTasksTest
{
	@Test
	public void updateOfNoMessagesIsRefused()
	{
		try
		{
			// Both execute arguments are null, so the test relies on the empty-list check failing
			// before those arguments are used.
			new UpdateNotificationMessagesTask(new ArrayList<OtmmNotificationMessage>()).execute(null, null);
			fail("an empty update was accepted");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("otmmNotificationMessages", e.getData().get("ParameterName"));
		}
	}
}
