package com.weldero.server.job.step.bulkedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.BulkEditRequest;
import com.eldanex.asset.EditDataSet;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ExecutorCaller;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.Status;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The bulk edit job (BulkEdit, data/jobs/bulkedit.xml) started by AssetBean.initiateBulkEditProcess, appending a
 * security policy to two imported assets: it runs to its first step's login, which the licence check refuses; its three
 * steps are played after the login with the internal session, the asset list of the job's directory written as
 * BulkEditJobCreationMessageBean (refused at its own login) writes it. The edit's result is then read back by
 * AssetBean.getBulkEditJobStatus, and the edit's start and end events are logged. A request that changes nothing starts
 * no job. A bulk edit of two assets by AssetBean.bulkEditAssets logs its end with both passed and none failed; one
 * that fails after its start (an unknown metadata field) is refused and still logs its start, both assets failed and
 * its end.
 */
public class BulkEditJobRemoteTest
{
	@Test
	public void theBulkEditJobRunsToItsFirstStepsLoginAndItsStepsEditTheAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("bulkeditjob", 2);
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ids));
		BulkEditRequest request = new BulkEditRequest();
		request.setContext(selection);
		try
		{
			assets.initiateBulkEditProcess(request, session);
			fail("a bulk edit that changes nothing started a job");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
		}
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("bulk-edit-job-" + System.nanoTime());
		policy.setDescription("appended by the bulk edit job");
		TeamsNumberIdentifier policyId = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session);
		EditDataSet.SecurityPolicySection appended = new EditDataSet.SecurityPolicySection();
		appended.setEditMode(EditDataSet.EDIT_MODE.APPEND);
		appended.setSecurityPolicyIds(new TeamsNumberIdentifier[] { policyId });
		request.setSecurityPolicies(appended);

		Long jobId = assets.initiateBulkEditProcess(request, session);
		Job job = DeployedServer.failedJob(jobId, session);
		assertEquals("BulkEdit", job.getJobType());
		assertEquals(Status.FAILED, job.getStatus());
		JobContext context = job.getJobContext();
		assertEquals("message.error.license.not.found", context.getData().get("statusMessageId"));

		ExecutorCaller executor = InServer.executor();
		Map<String, String> none = Collections.emptyMap();
		assertEquals("COMPLETED", executor.execute(BulkEditJobCreationStep.class.getName(), none, null, context, session)[0]);
		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		String list = ids.get(0).asString() + "\n" + ids.get(1).asString() + "\n";
		directories.stageContentToFileName(list.getBytes(StandardCharsets.UTF_8), "assetIdsList1",
				directories.retrieveManagedDirectoryByJobId(jobId, session).getManagedDirectoryId(), session);
		assertEquals("COMPLETED", executor.execute(BulkEditAssetsStep.class.getName(), none, null, context, session)[0]);
		Object[] after = executor.execute(BulkEditJobStatusStep.class.getName(), none, null, context, session);
		assertEquals("COMPLETED", after[0]);

		BulkEditJob status = assets.getBulkEditJobStatus(jobId, session);
		assertEquals(jobId, status.getJobId());
		assertTrue(status.getResult().getFailedObjects().isEmpty());
		AssetIdMap policies = DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class)
				.retrieveSecurityPoliciesForAssets(ids.toArray(new AssetIdentifier[0]), session);
		for (AssetIdentifier id : ids)
		{
			SecurityPolicy[] assigned = (SecurityPolicy[]) policies.getAssociatedObjectForAssetId(id);
			assertEquals(2, assigned.length);
		}
		assertEquals("[BULK_EDIT_FINISHED, BULK_EDIT_STARTED]", logged(jobId.toString()));
	}

	@Test
	public void aBulkEditOfTwoAssetsLogsTwoPassedAndNoneFailed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = ImportedAssets.importAssets("bulkedit", 2);
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("bulk-edit-" + System.nanoTime());
		policy.setDescription("appended by a bulk edit");
		EditDataSet.SecurityPolicySection appended = new EditDataSet.SecurityPolicySection();
		appended.setEditMode(EditDataSet.EDIT_MODE.APPEND);
		appended.setSecurityPolicyIds(new TeamsNumberIdentifier[] {
			DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class).createSecurityPolicy(policy, session) });
		BulkEditDataSet edit = new BulkEditDataSet();
		edit.setAssetIdentifierList(ids);
		edit.setSecurityPolicies(appended);

		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		assets.lockAssets(ids.toArray(new AssetIdentifier[0]), session);

		long before = System.currentTimeMillis();
		assets.bulkEditAssets(edit, session);
		assertEquals("<EventData><Attribute name=\"Total Assets\" value=\"2\"/><Attribute name=\"No passed\" value=\"2\"/>"
				+ "<Attribute name=\"No failed\" value=\"0\"/></EventData>", finished(before, System.currentTimeMillis())[1]);
	}

	@Test
	public void aBulkEditThatFailsAfterItsStartIsRefusedAndLogsBothAssetsFailed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = ImportedAssets.importAssets("bulkeditfails", 2);
		AssetIdentifier[] assetIds = ids.toArray(new AssetIdentifier[0]);
		MetadataField unknown = new MetadataField(new TeamsIdentifier("NO.SUCH.FIELD." + System.nanoTime()));
		unknown.setValue(new MetadataValue("unknown"));
		BulkEditDataSet edit = new BulkEditDataSet();
		edit.setAssetIdentifierList(ids);
		edit.setMetadata(Collections.singletonMap(BulkEditDataSet.METADATA_SECTION_ID.METADATA_MISC_EDIT_SECTION,
				Collections.<Object>singletonList(new Object[] { assetIds, new MetadataField[] { unknown } })));
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		assets.lockAssets(assetIds, session);

		long before = System.currentTimeMillis();
		try
		{
			assets.bulkEditAssets(edit, session);
			fail("a bulk edit of an unknown field passed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg655374", e.getMessageId());
		}
		String[] finished = finished(before, System.currentTimeMillis());
		assertEquals("<EventData><Attribute name=\"Total Assets\" value=\"2\"/><Attribute name=\"No passed\" value=\"0\"/>"
				+ "<Attribute name=\"No failed\" value=\"2\"/></EventData>", finished[1]);
		assertEquals(Arrays.asList("BULK_EDIT_ASSET_FAILED", "BULK_EDIT_ASSET_FAILED", "BULK_EDIT_FINISHED", "BULK_EDIT_STARTED"),
				Database.workflowLogs(finished[0], 4));
	}

	/**
	 * The object id and message of the BULK_EDIT_FINISHED event logged (WORKFLOW_LOGS) for a bulk edit by
	 * AssetBean.bulkEditAssets, whose events carry its start time (milliseconds, between before and after) as their
	 * object id, once the server has handled it (nulls after 30 s).
	 */
	private static String[] finished(long before, long after) throws Exception
	{
		String[] finished = new String[2];
		try (Connection db = Database.connect())
		{
			for (int i = 0; i < 60 && finished[0] == null; i++)
			{
				Thread.sleep(500);
				ResultSet rs = Database.prepare(db, "SELECT OBJECT_ID, APP_MSG FROM WORKFLOW_LOGS WHERE EVENT_ID = ? AND OBJECT_ID BETWEEN ? AND ?",
						"BULK_EDIT_FINISHED", Long.toString(before), Long.toString(after)).executeQuery();
				if (rs.next())
					finished = new String[] { rs.getString(1), rs.getString(2) };
			}
		}
		return finished;
	}

	/** The bulk edit's start and end events logged for the job (WORKFLOW_LOGS), once the server has handled both. */
	private static String logged(String jobId) throws Exception
	{
		List<String> events = new ArrayList<String>();
		try (Connection db = Database.connect())
		{
			for (int i = 0; i < 60 && events.size() < 2; i++)
			{
				Thread.sleep(500);
				events.clear();
				ResultSet rs = Database.prepare(db, "SELECT EVENT_ID FROM WORKFLOW_LOGS WHERE OBJECT_ID = ? AND EVENT_ID IN (?, ?) ORDER BY EVENT_ID",
						jobId, "BULK_EDIT_STARTED", "BULK_EDIT_FINISHED").executeQuery();
				while (rs.next())
					events.add(rs.getString(1));
			}
		}
		return events.toString();
	}
}
