/*
 * Saves a new orientation value on three imported, locked assets twice, first on the third asset
 * alone and then on all three, and checks what the server starts in response. jobFor reads job
 * rows of the TriggerFieldChanges type newer than a recorded maximum job id and loads each with
 * its context to find one whose asset list holds a given asset. approvals gathers the asset sets
 * of Approval process instances that touch the test's assets. The test method polls both helpers
 * until two jobs and two processes appear or about ten seconds of waits pass, then compares their
 * asset lists and recorded changes.
 */
package com.weldero.server.job.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.context.TriggerFieldProcessContext;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.trigger.ScalarMetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.interfaces.JobService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * TriggerFieldMessageBean (the job copy) on saved metadata: a save that changes the orientation of assets, the trigger
 * field that the shipped $TEAMS_HOME/data/trigger/fieldmappings.xml maps to the shipped job TriggerFieldChanges
 * (data/jobs/triggerfield.xml), sends the changed fields to the trigger-field-content topic
 * (PublishTriggerFieldMessageTask); the bean starts that job for the changed assets as their saver. An asset whose
 * orientation the save leaves as it was is not in it. The BPM copy of the bean gets each change too and starts the
 * process Approval that the file maps the field to: two saves start two jobs and two processes.
 */
public class TriggerFieldMessageBeanRemoteTest
{
	/**
	 * Used both in the OTMM_JOBS query and to check the type of the job the second save started.
	 */
	private static final String JOB_TYPE = "TriggerFieldChanges";
	private static final TeamsIdentifier ORIENTATION = new TeamsIdentifier("ELDANEX.FIELD.ORIENTATION");

	/**
	 * Builds a single orientation field and saves it for every listed asset in one call, so one
	 * save covers the whole list.
	 */
	private static void save(AssetMetadataService metadata, List<AssetIdentifier> assets, String orientation, SecuritySession session) throws Exception
	{
		MetadataField field = new MetadataField(ORIENTATION);
		field.setValue(new MetadataValue(orientation));
		metadata.saveMetadataForAssets(assets.toArray(new AssetIdentifier[0]), new MetadataField[] { field }, session);
	}

	/** The job of the type started after the given job id for the asset, or null. */
	@SuppressWarnings("unchecked")
	private static Job jobFor(AssetIdentifier asset, long after, Connection db, SecuritySession session) throws Exception
	{
		JobCriteria criteria = new JobCriteria();
		criteria.setLoadJobContext(true);
		// Only ids above after are read, so jobs from before the recorded maximum are skipped;
		// rows come in no set order and the first match is returned.
		try (PreparedStatement query = db.prepareStatement("SELECT JOB_ID FROM OTMM_JOBS WHERE JOB_TYPE = ? AND JOB_ID > ?"))
		{
			query.setString(1, JOB_TYPE);
			query.setLong(2, after);
			try (ResultSet result = query.executeQuery())
			{
				while (result.next())
				{
					Job job = DeployedServer.bean("JobBean", JobService.class).retrieveJob(result.getLong(1), criteria, session);
					// A job matches when its assetIds list contains the asset: asset 2 is in the
					// first save's job, assets 0 and 1 in the second's.
					if (((ListContextWrapper<AssetIdentifier>) job.getJobContext().getData().get("assetIds")).getListData().contains(asset))
					{
						return job;
					}
				}
			}
		}
		return null;
	}

	/** The changed assets of each process Approval started for any of the assets. */
	private static List<Set<AssetIdentifier>> approvals(List<AssetIdentifier> assets, SecuritySession session) throws Exception
	{
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		List<Set<AssetIdentifier>> started = new ArrayList<Set<AssetIdentifier>>();
		// Each instance is listed without its context, so each Approval one is read again with the
		// flag true to reach its asset ids.
		for (ProcessInstance<ProcessInstanceContext> candidate : bpm.<ProcessInstanceContext>retrieveAllProcessInstances(session))
		{
			if (!"Approval".equals(candidate.getName()))
				continue;
			ProcessInstanceContext context = bpm.retrieveProcessInstanceWithContext(session, candidate.getId(), true).getProcessInstanceContext();
			// Instances with another context type, or sharing no asset with the test's, are left
			// out, so processes started by other tests do not count.
			if (context instanceof TriggerFieldProcessContext && !Collections.disjoint(assets, ((TriggerFieldProcessContext) context).getAssetIds()))
			{
				started.add(new HashSet<AssetIdentifier>(((TriggerFieldProcessContext) context).getAssetIds()));
			}
		}
		return started;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void changedTriggerFieldsStartTheMappedJobAndProcessForTheirAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetMetadataService metadata = DeployedServer.bean("AssetMetadataBean", AssetMetadataService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("orientation", 3);
		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(ids.toArray(new AssetIdentifier[0]), session);

		// The highest job id before the saves is the lower bound for jobFor; on an empty table max
		// gives SQL NULL, getLong returns 0 and every job counts.
		try (Connection db = Database.connect(); Statement last = db.createStatement(); ResultSet max = last.executeQuery("SELECT max(JOB_ID) FROM OTMM_JOBS"))
		{
			max.next();
			long before = max.getLong(1);
			save(metadata, ids.subList(2, 3), "landscape", session);
			// Asset 2 already holds landscape from the first save, so this save changes
			// orientation only for assets 0 and 1.
			save(metadata, ids, "landscape", session);
			Job first = null;
			Job job = null;
			List<Set<AssetIdentifier>> processes = approvals(ids, session);
			// first and job start null, so at least one pass runs; up to 40 passes of 250 ms
			// sleeps each, stopping once both jobs and at least two Approval processes are found.
			for (int wait = 0; wait < 40 && (first == null || job == null || processes.size() < 2); wait++)
			{
				Thread.sleep(250);
				first = jobFor(ids.get(2), before, db, session);
				job = jobFor(ids.get(0), before, db, session);
				processes = approvals(ids, session);
			}
			assertNotNull("the first save started no job", first);
			assertNotNull("the second save started no job", job);
			// The first job holds just asset 2, in list order, since its save named one asset.
			assertEquals(ids.subList(2, 3), ((ListContextWrapper<AssetIdentifier>) first.getJobContext().getData().get("assetIds")).getListData());
			assertEquals(2, processes.size());
			// Compared as a set of asset sets, so the order in which the processes started does
			// not matter: one holds asset 2, the other assets 0 and 1.
			assertEquals(new HashSet<Set<AssetIdentifier>>(Arrays.asList(new HashSet<AssetIdentifier>(ids.subList(2, 3)),
				new HashSet<AssetIdentifier>(ids.subList(0, 2)))), new HashSet<Set<AssetIdentifier>>(processes));
			assertEquals(JOB_TYPE, job.getJobType());
			assertEquals(new HashSet<AssetIdentifier>(ids.subList(0, 2)),
				new HashSet<AssetIdentifier>(((ListContextWrapper<AssetIdentifier>) job.getJobContext().getData().get("assetIds")).getListData()));
			// One entry per changed asset, two here; entry 1's first field carries the orientation
			// id and new value, and both entries' asset ids together are assets 0 and 1 in either
			// order.
			List<TriggerFieldCollection> changes = ((ListContextWrapper<TriggerFieldCollection>) job.getJobContext().getData()
				.get("triggerFieldCollection")).getListData();
			assertEquals(2, changes.size());
			ScalarMetadataTriggerField change = (ScalarMetadataTriggerField) changes.get(1).getMetadataTriggerFields()[0];
			assertEquals(ORIENTATION, change.getMetadataFieldId());
			assertEquals("landscape", change.getNewValue());
			assertEquals(new HashSet<AssetIdentifier>(ids.subList(0, 2)), new HashSet<AssetIdentifier>(Arrays.asList(changes.get(0).getAssetId(), changes.get(1).getAssetId())));
		}
	}
}
