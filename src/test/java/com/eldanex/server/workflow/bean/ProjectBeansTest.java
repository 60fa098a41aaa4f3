package com.eldanex.server.workflow.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.workflow.ProjectIdentifier;

import org.junit.Test;

/**
 * The project search and project security beans refuse a call without a security session before
 * they run any task.
 */
public class ProjectBeansTest
{
	@Test(expected = IllegalArgumentException.class)
	public void projectSearchWithoutSessionIsRefused() throws Exception
	{
		new ProjectSearchBean().runActiveProjectsSearch(new ProjectIdentifier[0], null);
	}

	@Test
	public void policyAssignmentWithoutSessionIsRefused()
	{
		try
		{
			new ProjectSecurityBean().assignSecurityPoliciesToProjects(new TeamsIdentifier[] { new TeamsIdentifier("p1") }, null, true, null);
			fail("policies were assigned without a session");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.default", e.getMessageId());
		}
	}
}
