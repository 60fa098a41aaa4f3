/*
 * Tests TriggerFieldMessageBean.runTriggerFieldProcess, which takes collections of changed trigger
 * fields, one per asset and model, and groups them by business process name according to
 * ProcessToFields mappings. An anonymous subclass overrides initiateProcess to keep the map of
 * process name to collections instead of starting anything, so the test reads the routing result
 * from the started field. A FieldAndModel built with a model and a field ties the mapping to that
 * model, while one built with a field alone is matched on the field id.
 */
package com.eldanex.server.bpm.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.trigger.MetadataTriggerField;
import com.eldanex.metadata.trigger.ScalarMetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Which changed trigger fields start which business process: a field goes to every process mapped
 * to it, and to a process mapped for one model only when it changed on that model.
 */
public class TriggerFieldMessageBeanTest
{
	/**
	 * Set by the overridden initiateProcess; it stays null if that method is never called.
	 */
	private HashMap<String, TriggerFieldCollection[]> started;

	private static ProcessToFields process(String name, FieldAndModel... fields)
	{
		ProcessToFields process = new ProcessToFields();
		process.setProcessName(name);
		process.setFieldAndModels(new HashSet<FieldAndModel>(Arrays.asList(fields)));
		return process;
	}

	/**
	 * Builds the collection for one asset and model: one ScalarMetadataTriggerField per field id,
	 * each carrying the same model id as the collection.
	 */
	private static TriggerFieldCollection changed(String assetId, String modelId, String... fieldIds)
	{
		MetadataTriggerField[] fields = new MetadataTriggerField[fieldIds.length];
		for (int i = 0; i < fieldIds.length; i++)
		{
			fields[i] = new ScalarMetadataTriggerField();
			fields[i].setMetadataFieldId(new TeamsIdentifier(fieldIds[i]));
			fields[i].setModelId(new TeamsIdentifier(modelId));
		}
		TriggerFieldCollection collection = new TriggerFieldCollection();
		collection.setAssetId(new AssetIdentifier(assetId));
		collection.setModelId(new TeamsIdentifier(modelId));
		collection.setMetadataTriggerFields(fields);
		return collection;
	}

	@Test
	public void changedFieldsAreRoutedToTheProcessesMappedToThem() throws Exception
	{
		TriggerFieldMessageBean bean = new TriggerFieldMessageBean()
		{
			@Override
			protected void initiateProcess(HashMap<String, TriggerFieldCollection[]> processData, TaskRequest request,
				SecuritySession session)
			{
				started = processData;
			}
		};
		// Approve takes STATUS only on model M1, while Notify takes OWNER and Archive takes EXPIRY
		// by field id alone.
		List<ProcessToFields> mappings = Arrays.asList(
			process("Approve", new FieldAndModel(new TeamsIdentifier("M1"), new TeamsIdentifier("STATUS"))),
			process("Notify", new FieldAndModel(new TeamsIdentifier("OWNER"))),
			process("Archive", new FieldAndModel(new TeamsIdentifier("EXPIRY"))));
		// Asset a1 on M1 changed STATUS and OWNER, and asset a2 on M2 changed STATUS. The request
		// and session are null because the overridden initiateProcess ignores them.
		bean.runTriggerFieldProcess(new TriggerFieldCollection[] { changed("a1", "M1", "STATUS", "OWNER"), changed("a2", "M2", "STATUS") },
			mappings, null, null);

		// Approve gets a single collection, for a1, with STATUS first; the STATUS change of a2 on
		// M2 is left out.
		TriggerFieldCollection[] approve = started.get("Approve");
		assertEquals("STATUS changed on model M2 does not start Approve", 1, approve.length);
		assertEquals("a1", approve[0].getAssetId().asString());
		assertEquals("STATUS", approve[0].getMetadataTriggerFields()[0].getMetadataFieldId().asString());
		TriggerFieldCollection[] notify = started.get("Notify");
		assertEquals(1, notify.length);
		// The collection for Notify holds only OWNER and not STATUS from the same asset, so each
		// collection is narrowed to the fields that are mapped to its process.
		assertEquals(1, notify[0].getMetadataTriggerFields().length);
		assertEquals("OWNER", notify[0].getMetadataTriggerFields()[0].getMetadataFieldId().asString());
		// No changed field is EXPIRY, so Archive gets no entry at all, not an empty array.
		assertFalse("no changed field maps to Archive", started.containsKey("Archive"));
	}
}
