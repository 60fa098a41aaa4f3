package com.weldero.server.activity.step.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;
import com.weldero.job.JobContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * NotificationStep, a job's mail step with the properties the activity modeler hands it, run by ExecutorBean as the
 * job's Executor does after the step's login (refused by the licence check): each of its two recipients gets the
 * step's subject, and its body in the notification template (OTMM_NOTIFICATION_TEMPLATES) with the title of the
 * activity notification (80-review-notifications.sql).
 */
public class NotificationStepRemoteTest
{
	@Test
	public void theStepMailsEachRecipient() throws Exception
	{
		List<TeamsUser> recipients = Arrays.asList(Mailbox.user("Ann"), Mailbox.user("Bob"));
		String job = "Export " + System.nanoTime();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("beanProperties(emailTo)", recipients.get(0).getEmailAddress() + ";" + recipients.get(1).getEmailAddress());
		properties.put("beanProperties(emailFrom)", "jobs@mail.example");
		properties.put("beanProperties(emailSubject)", "{jobName} is done");
		properties.put("beanProperties(emailBody)", "The assets of {jobName} are ready.");
		JobContext context = new JobContext();
		context.getData().put("jobName", job);
		assertEquals("COMPLETED", InServer.executor().execute(NotificationStep.class.getName(), properties, null, context,
			DeployedServer.session())[0]);

		for (TeamsUser recipient : recipients)
		{
			List<MimeMessage> mails = Mailbox.await(recipient.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals(job + " is done", mails.get(0).getSubject());
			String body = Mailbox.text(mails.get(0));
			assertTrue(body, body.startsWith("<html><body><h2>Notification</h2><div>The assets of " + job + " are ready.</div><p><a href=\"http"));
			assertTrue(body, body.endsWith("/otmm/ux-html</a></p><div></div></body></html>"));
		}
	}
}
