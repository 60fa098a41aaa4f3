package com.eldanex.server.user.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.interfaces.UserService;
import com.eldanex.workflow.interfaces.WorkflowService;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The deployed server on the seeded models (sql/postgresql/95-seed-models-fields.sql): a user is
 * created with its participant asset (model ELDANEX.MODEL.PARTICIPANT), comment threads under
 * ELDANEX.MODEL.COMMENTS, and a project gets past its model ELDANEX.MODEL.PROJECT.
 */
public class UserBeanSeedRemoteTest
{
	@Test
	public void usersAndThreadsAreCreatedUnderTheSeededModels() throws Exception
	{
		String login = "seed" + (System.nanoTime() % 1000000000L);
		TeamsUser user = new TeamsUser();
		user.setLoginName(login);
		user.setName("Seed " + login);
		user.setFirstName("Seed");
		user.setLastName(login);
		user.setGroupId(1L);
		user.setDomainName("OTDS");
		user.setUserTypeId(new TeamsNumberIdentifier(2L));
		TeamsUser created = DeployedServer.bean("UserBean", UserService.class)
				.createEldanexUser(user, new ArrayList<Object>(), false, false, null, DeployedServer.session());
		assertNotNull(created.getUserId());
		assertEquals(login, created.getLoginName());

		WorkflowService workflow = DeployedServer.bean("WorkflowBean", WorkflowService.class);
		AssetIdentifier first = workflow.createEmptyThread(DeployedServer.session());
		AssetIdentifier second = workflow.createEmptyThread(DeployedServer.session());
		assertNotEquals(first.asString(), second.asString());
		try
		{
			assertNotNull(workflow.createProject("seed-project-" + login, new ArrayList<TeamsNumberIdentifier>(), DeployedServer.session()));
		}
		catch (BaseTeamsException e)
		{
			// later steps of the project (its user group log) are not the seed's; the model is found
			assertFalse(e.getMessage(), e.getMessage().contains("Invalid model id"));
		}
	}
}
