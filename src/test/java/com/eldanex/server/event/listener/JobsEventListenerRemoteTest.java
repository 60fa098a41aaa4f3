/*
 * A job start event is sent to the deployed server's event queue, and the test then waits for the
 * mail that each job manager receives. The event map is built with EventUtils, so the server, not
 * the test, picks JobsEventListener and runs the notification. Mailbox supplies the managers' user
 * records and reads their mailboxes.
 */
package com.eldanex.server.event.listener;

import static org.junit.Assert.assertEquals;

import com.eldanex.common.NameValue;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import evsara.common.common.WorkflowEvents;

/**
 * JobsEventListener on the deployed server: a job's start event (ACTIVITY_STARTED, sent by the job engine outside the
 * program, played here) mails the job's managers (JobEmailNotificationTask; ACTIVITY_STARTED's body of
 * email/email-templates.properties, the task's own subject).
 */
public class JobsEventListenerRemoteTest
{
	@Test
	public void aStartedJobMailsItsManagers() throws Exception
	{
		List<TeamsUser> managers = Arrays.asList(Mailbox.user("Ann"), Mailbox.user("Bob"));
		String name = "Import " + System.nanoTime();
		// JOB_INSTANCE_ID and JOB_NAME are unique to each run, and USER_OWNER lists both managers'
		// user ids separated by a comma.
		Event event = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.ACTIVITY_STARTED_WF, new NameValue[] {
			new NameValue("JOB_INSTANCE_ID", Long.toString(System.nanoTime())), new NameValue("JOB_NAME", name),
			new NameValue("USER_OWNER", managers.get(0).getUserId().asString() + "," + managers.get(1).getUserId().asString()) });
		// The job name serves as both the object id and the object name.
		event.setObjectData(name, name, "JOB");
		// The event goes as a map to the TEAMS.events destination, so the deployed server's event
		// handling calls the listener.
		DeployedServer.send("TEAMS.events", true, EventUtils.createEventMap(event, "TSERVER"));

		for (TeamsUser manager : managers)
		{
			// Waits up to 60000 ms for exactly one mail in each manager's mailbox.
			List<MimeMessage> mails = Mailbox.await(manager.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Job initiation Notification", mails.get(0).getSubject());
			// The whole body is compared, so any change to the template text breaks this test.
			assertEquals("The job " + name + " has started; you are its Manager.", Mailbox.text(mails.get(0)));
		}
	}
}
