package com.weldero.server.shutterstock.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.weldero.mediamanager.shutterstock.RetrieveShutterstockAssetsRequest;
import com.weldero.mediamanager.shutterstock.ShutterstockFileInfo;
import com.weldero.mediamanager.shutterstock.TokenValidation;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;
import com.weldero.mediamanager.shutterstock.interfaces.ShutterstockService;

import org.junit.Test;

/**
 * ShutterstockBean, whose caller is the web client and whose service (api.shutterstock.com) lies outside this program:
 * offline its calls end at the program's own refusals; a licensed file is retrieved by the RetrieveShutterstockAssets job
 * (shutterstock.xml), whose first step opens its initiator's session, which the licence check refuses.
 */
public class ShutterstockBeanRemoteTest
{
	private static void refused(String messageId, Call call) throws Exception
	{
		try
		{
			call.run();
			fail("not refused: " + messageId);
		}
		catch (BaseTeamsException e)
		{
			assertEquals(messageId, e.getMessageId());
		}
	}

	private interface Call
	{
		void run() throws Exception;
	}

	@Test
	public void withoutTokensCallsAreRefusedAndFilesAreRetrievedByJobs() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ShutterstockService shutterstock = DeployedServer.bean("ShutterstockBean", ShutterstockService.class);

		TokenValidation validation = shutterstock.validateShutterstockTokens(session);
		assertFalse(validation.isValid());
		assertTrue("the sign-in's redirect to the web layer: " + validation.getRedirectUrl(),
			validation.getRedirectUrl().matches("http://[^/]+/otmmapi/v6/shutterstock/tokens/oauth2"));
		assertFalse("no tokens to log out", shutterstock.logoutShutterstockTokens(session));
		refused("message.error.shutterstock.logout.failed", () -> shutterstock.retrieveShutterstockObjectInfo("12345", "image", null, session));
		refused("message.error.shutterstock.authorization.failed", () -> shutterstock.generateShutterstockTokens("code" + System.nanoTime(), session));
		refused("ComponentMsg65546", () -> shutterstock.generateShutterstockTokens(null, session));

		// each licensed file is retrieved by a job of its own, which stops at its first step's login
		JobService jobs = DeployedServer.bean("JobBean", JobService.class);
		JobCriteria criteria = new JobCriteria();
		criteria.setLoadJobContext(true);
		for (String id : new String[] { "111" + System.nanoTime(), "222" + System.nanoTime() })
		{
			RetrieveShutterstockAssetsRequest request = new RetrieveShutterstockAssetsRequest();
			ShutterstockFileInfo file = new ShutterstockFileInfo();
			file.setShutterstockId(id);
			file.setFileName("ss" + id + ".jpg");
			request.setFileInfo(file);
			Long jobId = shutterstock.retrieveShutterstockAssets(request, session);
			Job job = jobs.retrieveJob(jobId, criteria, session);
			for (int i = 0; i < 60 && job.getStatus() != Status.FAILED; i++)
			{
				Thread.sleep(250);
				job = jobs.retrieveJob(jobId, criteria, session);
			}
			assertEquals("RetrieveShutterstockAssets", job.getJobType());
			assertEquals(Status.FAILED, job.getStatus());
			assertEquals("message.error.license.not.found", job.getJobContext().getData().get("statusMessageId"));
			assertEquals(id, ((ShutterstockFileInfo) job.getJobContext().getData().get("shutterstockFileInfo")).getShutterstockId());
		}
	}
}
