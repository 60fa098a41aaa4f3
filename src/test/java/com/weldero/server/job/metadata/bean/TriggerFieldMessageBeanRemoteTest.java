package com.weldero.server.job.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * TriggerFieldMessageBean (the job copy) on saved metadata: a save that changes the orientation of assets, the trigger
 * field that the shipped $TEAMS_HOME/data/trigger/fieldmappings.xml maps to the shipped job TriggerFieldChanges
 * (data/jobs/triggerfield.xml), sends the changed fields to the trigger-field-content queue
 * (PublishTriggerFieldMessageTask); the bean starts that job for the changed assets as their saver. An asset whose
 * orientation the save leaves as it was is not in it. The BPM copy of the bean takes messages from the same queue, so a
 * change may start its process instead: the save is repeated with a new value until the job copy has taken one.
 */
public class TriggerFieldMessageBeanRemoteTest
{
	private static final String JOB_TYPE = "TriggerFieldChanges";
	private static final TeamsIdentifier ORIENTATION = new TeamsIdentifier("ELDANEX.FIELD.ORIENTATION");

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
		try (PreparedStatement query = db.prepareStatement("SELECT JOB_ID FROM OTMM_JOBS WHERE JOB_TYPE = ? AND JOB_ID > ?"))
		{
			query.setString(1, JOB_TYPE);
			query.setLong(2, after);
			try (ResultSet result = query.executeQuery())
			{
				while (result.next())
				{
					Job job = DeployedServer.bean("JobBean", JobService.class).retrieveJob(result.getLong(1), criteria, session);
					if (((ListContextWrapper<AssetIdentifier>) job.getJobContext().getData().get("assetIds")).getListData().contains(asset))
					{
						return job;
					}
				}
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void changedTriggerFieldsStartTheMappedJobForTheirAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetMetadataService metadata = DeployedServer.bean("AssetMetadataBean", AssetMetadataService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("orientation", 3);
		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(ids.toArray(new AssetIdentifier[0]), session);

		try (Connection db = Database.connect(); Statement last = db.createStatement(); ResultSet max = last.executeQuery("SELECT max(JOB_ID) FROM OTMM_JOBS"))
		{
			max.next();
			long before = max.getLong(1);
			Job job = null;
			for (int i = 0; i < 10 && job == null; i++)
			{
				save(metadata, ids.subList(2, 3), "landscape " + i, session);
				save(metadata, ids, "landscape " + i, session);
				for (int wait = 0; wait < 20 && job == null; wait++)
				{
					Thread.sleep(250);
					job = jobFor(ids.get(0), before, db, session);
				}
			}
			assertNotNull("no trigger message reached the job copy", job);
			assertEquals(JOB_TYPE, job.getJobType());
			assertEquals(new HashSet<AssetIdentifier>(ids.subList(0, 2)),
				new HashSet<AssetIdentifier>(((ListContextWrapper<AssetIdentifier>) job.getJobContext().getData().get("assetIds")).getListData()));
			List<TriggerFieldCollection> changes = ((ListContextWrapper<TriggerFieldCollection>) job.getJobContext().getData()
				.get("triggerFieldCollection")).getListData();
			assertEquals(2, changes.size());
			ScalarMetadataTriggerField change = (ScalarMetadataTriggerField) changes.get(1).getMetadataTriggerFields()[0];
			assertEquals(ORIENTATION, change.getMetadataFieldId());
			assertTrue(change.getNewValue().matches("landscape \\d"));
			assertEquals(new HashSet<AssetIdentifier>(ids.subList(0, 2)), new HashSet<AssetIdentifier>(Arrays.asList(changes.get(0).getAssetId(), changes.get(1).getAssetId())));
		}
	}
}
