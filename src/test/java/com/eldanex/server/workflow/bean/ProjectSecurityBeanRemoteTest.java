package com.eldanex.server.workflow.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.DeployedServer;
import com.eldanex.workflow.interfaces.ProjectSecurityService;
import com.eldanex.workflow.interfaces.WorkflowService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * ProjectSecurityBean on the deployed server: a policy is added to two projects that WorkflowBean made
 * (locked by the session's user), then their policies are replaced by another (the project's own system
 * policy stays: only public policies are replaced); replacing all of them by none is refused, since a
 * project would keep no policy.
 */
public class ProjectSecurityBeanRemoteTest
{
	@Test
	public void policiesAreAddedToProjectsAndReplaced() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		WorkflowService workflow = DeployedServer.bean("WorkflowBean", WorkflowService.class);
		ProjectSecurityService projectSecurity = DeployedServer.bean("ProjectSecurityBean", ProjectSecurityService.class);
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("projects-policy-" + System.nanoTime());
		policy.setDescription("assigned to projects by a test");
		TeamsNumberIdentifier policyId = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);
		TeamsIdentifier[] projects = {
			workflow.createProject("first project " + System.nanoTime(), Collections.<TeamsNumberIdentifier>emptyList(), session),
			workflow.createProject("second project " + System.nanoTime(), Collections.<TeamsNumberIdentifier>emptyList(), session) };
		// a project is made locked by no one: its editor (an administrator) takes the lock first
		AssetIdentifier[] projectAssets = { new AssetIdentifier(projects[0].asString()), new AssetIdentifier(projects[1].asString()) };
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		assets.unlockAssets(projectAssets, session);
		assets.lockAssets(projectAssets, session);

		projectSecurity.assignSecurityPoliciesToProjects(projects, new TeamsNumberIdentifier[] { policyId }, false, session);
		for (int i = 0; i < projects.length; i++)
		{
			assertEquals(new HashSet<String>(Arrays.asList(policy.getName(), "TPROJ_" + projects[i].asString())),
				WorkflowBeanRemoteTest.policyNames(projectAssets[i], session));
		}

		projectSecurity.assignSecurityPoliciesToProjects(projects, new TeamsNumberIdentifier[] { new TeamsNumberIdentifier(1L) }, true, session);
		for (int i = 0; i < projects.length; i++)
		{
			assertEquals(new HashSet<String>(Arrays.asList("Administration", "TPROJ_" + projects[i].asString())),
				WorkflowBeanRemoteTest.policyNames(projectAssets[i], session));
		}

		try
		{
			projectSecurity.assignSecurityPoliciesToProjects(projects, new TeamsNumberIdentifier[0], true, session);
			fail("all policies were removed from projects");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg393221", e.getMessageId());
		}
		assertEquals(2, WorkflowBeanRemoteTest.policyNames(projectAssets[1], session).size());
	}
}
