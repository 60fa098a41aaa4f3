/*
 * Exercises project creation on the deployed workflow service and checks the outcome through other
 * services. These checks cover the policies read back for the asset, the owner links in both
 * directions, a refused unknown policy id and the policy of a new empty thread. policyNames turns
 * one asset's policies into a set of names, so comparisons ignore order. It is package-visible
 * because the project security test calls it too.
 */
package com.eldanex.server.workflow.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.links.interfaces.AssetLinksService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.DeployedServer;
import com.eldanex.workflow.ProjectIdentifier;
import com.eldanex.workflow.interfaces.WorkflowService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * WorkflowBean on the deployed server: a project is made with two given security policies, gets its own
 * policy (TPROJ_ plus its id) beside them and is linked to its owner, the session's user; a policy that
 * does not exist is refused; an empty comment thread gets the default comment policy.
 */
public class WorkflowBeanRemoteTest
{
	/**
	 * Asks for the policies of a single asset. The object held for that id is cast to
	 * SecurityPolicy[], so a missing entry makes the loop throw and fails the test.
	 */
	static Set<String> policyNames(AssetIdentifier assetId, SecuritySession session) throws Exception
	{
		AssetIdMap policies = DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class)
			.retrieveSecurityPoliciesForAssets(new AssetIdentifier[] { assetId }, session);
		Set<String> names = new HashSet<String>();
		for (SecurityPolicy policy : (SecurityPolicy[]) policies.getAssociatedObjectForAssetId(assetId))
		{
			names.add(policy.getName());
		}
		return names;
	}

	@Test
	public void projectGetsItsPoliciesAndOwnerAndThreadItsPolicy() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		WorkflowService workflow = DeployedServer.bean("WorkflowBean", WorkflowService.class);
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("project-policy-" + System.nanoTime());
		policy.setDescription("given to a project by a test");
		TeamsNumberIdentifier policyId = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);

		// The test expects the name "Administration" for policy 1 and the new policy's name for
		// the second id. The project also gets a third policy of its own, TPROJ_ followed by its
		// id.
		ProjectIdentifier project = workflow.createProject("project " + System.nanoTime(), Arrays.asList(new TeamsNumberIdentifier(1L), policyId), session);
		AssetIdentifier projectAsset = new AssetIdentifier(project.asString());
		assertEquals(new HashSet<String>(Arrays.asList("Administration", policy.getName(), "TPROJ_" + project.asString())), policyNames(projectAsset, session));

		AssetLinksService links = DeployedServer.bean("AssetLinksBean", AssetLinksService.class);
		// Exactly one owned-by link leads from the project to its owner. The owner-of links are
		// then read from that owner asset, which checks the link in the other direction.
		Link[] owners = links.retrieveLinksFromSourceAssetsForLinkTypes(
			new AssetIdentifier[] { projectAsset }, new TeamsIdentifier[] { LinkTypeConstants.PROJECT_OWNED_BY_LINK_TYPE_ID }, session);
		assertEquals(1, owners.length);
		Link[] owned = links.retrieveLinksFromSourceAssetsForLinkTypes(new AssetIdentifier[] { new AssetIdentifier(owners[0].getLinkDestinationId().asString()) },
			new TeamsIdentifier[] { LinkTypeConstants.PROJECT_OWNER_OF_LINK_TYPE_ID }, session);
		Set<String> projects = new HashSet<String>();
		for (Link link : owned)
		{
			projects.add(link.getLinkDestinationId().asString());
		}
		// Only membership is checked, since the owner may own other projects as well.
		assertTrue(projects.contains(project.asString()));

		try
		{
			// Any BaseTeamsException for an id that no policy is expected to have passes this
			// check.
			workflow.createProject("project of no policy " + System.nanoTime(), Arrays.asList(new TeamsNumberIdentifier(987654321L)), session);
			fail("a project was given a policy that does not exist");
		}
		catch (BaseTeamsException expected)
		{
		}

		// A new empty thread gets the policy named Administration and no other.
		AssetIdentifier thread = workflow.createEmptyThread(session);
		assertEquals(new HashSet<String>(Arrays.asList("Administration")), policyNames(thread, session));
	}
}
