package com.eldanex.server.security.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.server.security.task.DeleteSecurityPolicyAsyncTask;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * SecurityMessageListenerBean's work behind the licence check. Deleting a policy
 * (SecurityPolicyBean.deleteSecurityPolicy) marks it DELETED and queues its removal; the bean logs the
 * sender in again, which the licence check refuses, so the task it runs after the login,
 * DeleteSecurityPolicyAsyncTask, is run in the server with its internal session (InServer): of two assets of the policy, the one it alone secured
 * goes to the default policy (SECURITY DEFAULT_ASSET_POLICY), the one another policy also secures
 * keeps that one; the policy is gone and its deletion is in SECURITY_POLICY_LOG.
 */
public class SecurityMessageListenerBeanRemoteTest
{
	/** Runs the task as the listener bean does after its login, in the server; the policy's DeletePolicy rows in SECURITY_POLICY_LOG then. */
	private static int runDeleteTask(TeamsNumberIdentifier policyId, SecuritySession session) throws Exception
	{
		InServer.task(DeleteSecurityPolicyAsyncTask.class, session, policyId.asLong(), null);
		try (Connection db = Database.connect(); PreparedStatement log = db.prepareStatement(
				"select count(*) from SECURITY_POLICY_LOG where SEC_POLICY_ID = ? and ACTION = 'DeletePolicy'"))
		{
			log.setLong(1, policyId.asLong());
			try (ResultSet rs = log.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static Set<String> policiesOf(AssetSecurityService security, AssetIdentifier assetId) throws Exception
	{
		Set<String> ids = new TreeSet<String>();
		AssetIdMap<?> map = security.retrieveSecurityPoliciesForAssets(new AssetIdentifier[] { assetId }, DeployedServer.session());
		for (SecurityPolicy policy : (SecurityPolicy[]) map.getAssociatedObjectForTeamsId(assetId))
		{
			ids.add(policy.getId().asString());
		}
		return ids;
	}

	@Test
	public void deletedPolicysAssetsAreReassigned() throws Exception
	{
		SecurityPolicyService policies = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		AssetSecurityService security = DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class);
		String name = "del-" + System.nanoTime();
		TeamsNumberIdentifier doomed = policies.createSecurityPolicy(newPolicy(name + "-p"), DeployedServer.session());
		TeamsNumberIdentifier other = policies.createSecurityPolicy(newPolicy(name + "-q"), DeployedServer.session());
		List<AssetIdentifier> assets = ImportedAssets.importAssets(name, 2);
		AssetService assetService = DeployedServer.bean("AssetBean", AssetService.class);
		AssetIdentifier[] both = assets.toArray(new AssetIdentifier[0]);
		assetService.lockAssets(both, DeployedServer.session());
		security.assignSecurityPoliciesToAssets(new AssetIdentifier[] { assets.get(0) }, new TeamsNumberIdentifier[] { doomed }, true, DeployedServer.session());
		security.assignSecurityPoliciesToAssets(new AssetIdentifier[] { assets.get(1) }, new TeamsNumberIdentifier[] { doomed, other }, true, DeployedServer.session());
		assetService.unlockAssets(both, DeployedServer.session());

		policies.lockSecurityPolicy(doomed, DeployedServer.session());
		policies.deleteSecurityPolicy(doomed, DeployedServer.session());
		assertEquals(1, runDeleteTask(doomed, DeployedServer.session()));

		assertEquals(Collections.singleton("1"), policiesOf(security, assets.get(0)));
		Set<String> kept = policiesOf(security, assets.get(1));
		assertTrue(kept.toString(), kept.contains(other.asString()) && !kept.contains(doomed.asString()));
		assertNull(policies.retrieveSecurityPolicies(Collections.singletonList(doomed), DeployedServer.session()));
	}

	private static SecurityPolicy newPolicy(String name)
	{
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName(name);
		policy.setDescription(name);
		return policy;
	}
}
