/*
 * Exercises the remote security policy service with the internal session. One test creates two
 * policies and checks the empty-name refusal. Inside one lock and unlock pair it edits the first
 * policy and sets group 1's permissions on it. It then deletes the second and confirms that a
 * retrieval leaves it out. The other test asks for the policies administered by a user id that was
 * never created.
 */
package com.eldanex.server.security.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.user.UserIdentifier;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * SecurityPolicyBean on the deployed server, with the internal session: two policies are created
 * (ids from sys_seq, change log rows in SECURITY_POLICY_LOG), read back by id, one is edited under
 * its lock and given a user group's permissions, the other deleted (marked DELETED, its removal queued
 * to SecurityMessageListenerBean); a policy without a name is refused.
 */
public class SecurityPolicyBeanRemoteTest
{
	/**
	 * Builds an unsaved policy with only a name and description; no id is set.
	 */
	private static SecurityPolicy policy(String name, String description)
	{
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName(name);
		policy.setDescription(description);
		return policy;
	}

	@Test
	public void policiesAreCreatedReadEditedAndGivenPermissions() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		SecurityPolicyService bean = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		String name = "sp-" + System.nanoTime();
		TeamsNumberIdentifier first = bean.createSecurityPolicy(policy(name + "-a", "first"), session);
		TeamsNumberIdentifier second = bean.createSecurityPolicy(policy(name + "-b", "second"), session);
		try
		{
			// An empty name is refused, and the check matches only the words zero length in the
			// message.
			bean.createSecurityPolicy(policy("", "no name"), session);
			fail("a policy without a name was created");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("zero length"));
		}

		// The ids are asked for as second then first, yet index 0 is expected to be the -a policy,
		// so results do not follow request order.
		SecurityPolicy[] read = bean.retrieveSecurityPolicies(Arrays.asList(second, first), session);
		assertEquals(2, read.length);
		assertEquals(name + "-a", read[0].getName());
		// A newly created policy is expected to have status NORMAL.
		assertEquals("NORMAL", read[1].getStatus());

		bean.lockSecurityPolicy(first, session);
		// The edit reuses the object read back, so it carries the id and fields the server
		// returned.
		SecurityPolicy edited = read[0];
		edited.setDescription("edited");
		bean.updateSecurityPolicy(edited, session);
		SecurityPermissions permissions = new SecurityPermissions();
		permissions.setSecurityPolicyId(first);
		permissions.setUserGroupId(new TeamsNumberIdentifier(1L));
		// Only asset view is switched on, and the export permission, which is never set, is
		// expected to read false below.
		permissions.setAssetViewPermission(true);
		bean.updateSecurityPolicyPermissions(Collections.singletonList(permissions), session);
		bean.unLockSecurityPolicy(first, Boolean.FALSE, session);

		assertEquals("edited", bean.retrieveSecurityPolicies(Collections.singletonList(first), session)[0].getDescription());
		SecurityPermissions stored = bean.retrieveSecurityPolicyPermissions(first, new TeamsNumberIdentifier(1L), session);
		assertTrue(stored.getAssetViewPermission());
		assertTrue(!stored.getExportPermission());

		bean.lockSecurityPolicy(second, session);
		bean.deleteSecurityPolicy(second, session);
		// The same two-id request now returns one policy, the first, so the deleted policy is left
		// out of retrieval.
		read = bean.retrieveSecurityPolicies(Arrays.asList(second, first), session);
		assertEquals(1, read.length);
		assertEquals(first, read[0].getId());
	}

	@Test
	public void aUserThatDoesNotExistAdministersNoPolicies() throws BaseTeamsException
	{
		SecurityPolicyService bean = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		// The nanoTime suffix makes a user id that does not exist.
		SecurityPolicy[] policies = bean.retrieveAdministratorSecurityPolicies(new UserIdentifier("no-user-" + System.nanoTime()), DeployedServer.session());
		// Either null or an empty array counts as no policies.
		assertTrue(policies == null || policies.length == 0);
	}
}
