/*
 * Runs one bulk edit end to end against the deployed server. The job and request are built
 * locally, and the first batch call is expected to fail. The batch list is then staged in the
 * job's managed directory, and the same call is repeated. The staging has to come between the two
 * calls, because the job object is reused unchanged and only the content of the server-side
 * directory differs.
 */
package com.eldanex.server.asset.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.asset.EditDataSet;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * BulkEditMessageBean's work on the deployed server: its login (a local session of the sender) is
 * refused by the licence check, so the bulk edit it runs (BulkEditAssetsTask) is called through
 * AssetBean.bulkEditAssetsNew with the internal session, on a job that AssetBean.createBulkEditJob
 * made, whose first batch lists two imported assets as BulkEditJobCreationMessageBean writes it; the
 * edit appends a security policy to both. A batch without its list is refused.
 */
public class BulkEditMessageBeanRemoteTest
{
	@Test
	public void batchOfAJobAppendsAPolicyToItsAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService bean = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("bulk-edit", 2);
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		// The ids are copied into a new list typed by TeamsIdentifier, because a
		// List<AssetIdentifier> cannot be passed where setAssetIds expects that element type.
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ids));
		// The nanosecond clock serves as a job id unlikely to repeat between runs, and it also
		// makes the policy name below unique.
		long jobId = System.nanoTime();
		BulkEditJob job = bean.createBulkEditJob(selection, jobId, session);

		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("bulk-edit-" + jobId);
		policy.setDescription("appended by a bulk edit");
		// The policy is created on the server first, because the request can only refer to it by
		// the id this call returns.
		TeamsNumberIdentifier policyId = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);
		BulkEditRequest request = new BulkEditRequest();
		request.setContext(selection);
		EditDataSet.SecurityPolicySection section = new EditDataSet.SecurityPolicySection();
		section.setEditMode(EditDataSet.EDIT_MODE.APPEND);
		section.setSecurityPolicyIds(new TeamsNumberIdentifier[] { policyId });
		request.setSecurityPolicies(section);
		// Batch number 1 ties the job to the staged file named assetIdsList1 below; the two
		// numbers must agree.
		job.setBulkEditRequest(request);
		job.setBatchNumber(1);
		try
		{
			// No list has been staged for batch 1 yet, so this call must throw; reaching the next
			// line means the batch was edited without its list.
			bean.bulkEditAssetsNew(job, session);
			fail("a batch without its asset list was edited");
		}
		catch (BaseTeamsException expected)
		{
		}

		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		// One asset id per line, each followed by a newline, so two ids give two lines.
		String list = ids.get(0).asString() + "\n" + ids.get(1).asString() + "\n";
		directories.stageContentToFileName(list.getBytes(StandardCharsets.UTF_8), "assetIdsList1",
				directories.retrieveManagedDirectoryByJobId(jobId, session).getManagedDirectoryId(), session);
		// The job is unchanged from the refused call, so only the staged file can account for this
		// call succeeding.
		BulkProcessingResult<List<TeamsIdentifier>> result = bean.bulkEditAssetsNew(job, session);
		assertTrue(result.getFailedObjects().isEmpty());
		AssetIdMap policies = DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class)
				.retrieveSecurityPoliciesForAssets(ids.toArray(new AssetIdentifier[0]), session);
		for (AssetIdentifier id : ids)
		{
			SecurityPolicy[] assigned = (SecurityPolicy[]) policies.getAssociatedObjectForAssetId(id);
			// A count of two means the edit kept a policy each asset already held and added the
			// new one, so the appended policy may sit at either index.
			assertEquals(2, assigned.length);
			assertTrue(assigned[0].getId().equals(policyId) || assigned[1].getId().equals(policyId));
		}
	}
}
