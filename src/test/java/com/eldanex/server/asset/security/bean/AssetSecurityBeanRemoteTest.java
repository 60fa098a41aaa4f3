/*
 * Creates a security policy with a unique name through SecurityPolicyBean and grants user group 1
 * asset view permission on it. Policy permissions are changed only between a lock and an unlock of
 * that policy. The first test assigns the policy to two imported assets, expecting a refusal
 * before AssetBean locks them. It then reads policies back per asset through AssetIdMap and
 * unassigns policy id 1. The second test deletes an asset's rows from SECURITY_POLICY_UOIS
 * directly, then expects the unassign call for that asset to fail with ComponentMsg393221.
 */
package com.eldanex.server.asset.security.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * AssetSecurityBean on the deployed server: a new security policy is assigned to two imported assets
 * beside the one the import gave them and read back per asset; the import's policy is unassigned, as
 * the new one lets the assets be viewed; assets that are not locked are refused.
 */
public class AssetSecurityBeanRemoteTest
{
	@Test
	public void policiesAreAssignedReadAndUnassignedOnLockedAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetSecurityService bean = DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class);
		SecurityPolicy policy = new SecurityPolicy();
		// The nanosecond suffix gives each run its own policy name.
		policy.setName("asset-sec-" + System.nanoTime());
		policy.setDescription("assigned by a test");
		SecurityPolicyService policies = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		TeamsNumberIdentifier policyId = policies.createSecurityPolicy(policy, session);
		SecurityPermissions view = new SecurityPermissions();
		view.setSecurityPolicyId(policyId);
		// User group 1 gets the view permission, so the assets stay viewable through this policy
		// once the other one is removed.
		view.setUserGroupId(new TeamsNumberIdentifier(1L));
		view.setAssetViewPermission(true);
		// Permissions are updated between this lock and the unlock two lines below.
		policies.lockSecurityPolicy(policyId, session);
		policies.updateSecurityPolicyPermissions(Collections.singletonList(view), session);
		policies.unLockSecurityPolicy(policyId, Boolean.FALSE, session);
		TeamsNumberIdentifier[] policyIds = { policyId };
		AssetIdentifier[] ids = ImportedAssets.importAssets("asset-sec", 2).toArray(new AssetIdentifier[0]);
		try
		{
			// Neither asset is locked yet, so assignment has to throw; the empty catch is the
			// passing path.
			bean.assignSecurityPoliciesToAssets(ids, policyIds, false, session);
			fail("policies were assigned to assets that are not locked");
		}
		catch (BaseTeamsException expected)
		{
		}

		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(ids, session);
		bean.assignSecurityPoliciesToAssets(ids, policyIds, false, session);
		AssetIdMap assigned = bean.retrieveSecurityPoliciesForAssets(ids, session);
		// Both assets must carry the same set of policies. That set has two members: the new
		// policy and the one each asset already had from the import.
		assertEquals(policyIdsOf(assigned, ids[0]), policyIdsOf(assigned, ids[1]));
		assertEquals(2, policyIdsOf(assigned, ids[1]).size());
		assertEquals(true, policyIdsOf(assigned, ids[0]).contains(policyId.asString()));

		// Id 1 is the policy removed here; afterwards the second asset must hold only the new
		// policy.
		TeamsNumberIdentifier importPolicyId = new TeamsNumberIdentifier(1L);
		bean.unassignSecurityPoliciesFromAssets(ids, new TeamsNumberIdentifier[] { importPolicyId }, session);
		assertEquals(Collections.singleton(policyId.asString()), policyIdsOf(bean.retrieveSecurityPoliciesForAssets(ids, session), ids[1]));
	}

	@Test
	public void unassigningFromAnAssetWithNoPoliciesIsRefusedForThatAsset() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetIdentifier[] ids = ImportedAssets.importAssets("asset-sec-none", 1).toArray(new AssetIdentifier[0]);
		try (Connection db = Database.connect())
		{
			// Removing the asset's rows directly in the database leaves it with no policy at all
			// before it is locked.
			Database.prepare(db, "DELETE FROM SECURITY_POLICY_UOIS WHERE UOI_ID = ?", ids[0].asString()).executeUpdate();
		}
		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(ids, session);
		try
		{
			// The asset is locked but holds no policy, so the refusal below comes from the missing
			// policies, not from the lock.
			DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class)
					.unassignSecurityPoliciesFromAssets(ids, new TeamsNumberIdentifier[] { new TeamsNumberIdentifier(1L) }, session);
			fail("policies were unassigned from an asset that has none");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg393221", e.getMessageId());
		}
	}

	/**
	 * Casts the associated object to SecurityPolicy[] and collects the ids as strings into a set.
	 * Comparisons then ignore both order and repeats.
	 */
	private static Set<String> policyIdsOf(AssetIdMap map, AssetIdentifier assetId)
	{
		Set<String> ids = new HashSet<String>();
		for (SecurityPolicy policy : (SecurityPolicy[]) map.getAssociatedObjectForAssetId(assetId))
		{
			ids.add(policy.getId().asString());
		}
		return ids;
	}
}
