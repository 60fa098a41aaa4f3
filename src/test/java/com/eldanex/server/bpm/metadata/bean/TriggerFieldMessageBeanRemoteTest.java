package com.eldanex.server.bpm.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ContextConstants;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.bpm.context.TriggerFieldProcessContext;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.trigger.MetadataTriggerField;
import com.eldanex.metadata.trigger.ScalarMetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.List;

import org.junit.Test;

/**
 * The BPM TriggerFieldMessageBean's work once a trigger message has reached it, on the deployed server
 * (the job copy's test saves changes that reach it through the trigger-field-content topic); the test
 * does what the BPM copy's initiateProcess does for a process
 * mapped to the changed fields of two imported assets: a trigger field context of the session's user, the
 * process definition found by its name, the process started with the assets and their changed fields
 * through the BPM server's stand-in. A mapped name that no process has is refused (the bean logs it and
 * starts nothing for it).
 */
public class TriggerFieldMessageBeanRemoteTest
{
	private static TriggerFieldCollection changed(AssetIdentifier assetId, String fieldId)
	{
		MetadataTriggerField field = new ScalarMetadataTriggerField();
		field.setMetadataFieldId(new TeamsIdentifier(fieldId));
		field.setModelId(new TeamsIdentifier("ELDANEX.MODEL.DEFAULT"));
		TriggerFieldCollection collection = new TriggerFieldCollection();
		collection.setAssetId(assetId);
		collection.setModelId(field.getModelId());
		collection.setMetadataTriggerFields(new MetadataTriggerField[] { field });
		return collection;
	}

	@Test
	public void mappedProcessStartsWithTheChangedAssetsAndFields() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		List<AssetIdentifier> assets = ImportedAssets.importAssets("trigger-field", 2);
		TriggerFieldCollection[] changes = { changed(assets.get(0), "ELDANEX.FIELD.ASSET NAME"), changed(assets.get(1), "ELDANEX.FIELD.ASSET DESCRIPTION") };

		TriggerFieldProcessContext context = (TriggerFieldProcessContext) ProcessContextFactory.getInstance()
			.createContext(ContextConstants.TRIGGERFIELD_PROCESS_CONTEXT, session);
		try
		{
			bpm.retrieveProcessDefinitionByName("No such process " + System.nanoTime(), context, session);
			fail("a process that the BPM server does not have was found");
		}
		catch (EldanexBpmException e)
		{
			assertEquals("message.error.bpm.no-results-found", e.getMessageId());
		}
		ProcessDefinition definition = bpm.retrieveProcessDefinitionByName("Approval", context, session);
		context.setAssetIds(assets);
		context.setTriggerFieldCollections(changes);
		ProcessInstanceId started = bpm.instantiateProcess(session, definition.getId(), context, false).getProcessInstanceId();

		ProcessInstance<TriggerFieldProcessContext> instance = bpm.retrieveProcessInstanceWithContext(session, started, true);
		assertEquals("Approval", instance.getName());
		TriggerFieldProcessContext stored = instance.getProcessInstanceContext();
		assertEquals(assets, stored.getAssetIds());
		assertEquals(session.getLoginName(), stored.getProcessData().get(ProcessContextFactory.INITIATOR_KEY));
		assertEquals(2, stored.getTriggerFieldCollections().length);
		assertEquals("ELDANEX.FIELD.ASSET DESCRIPTION", stored.getTriggerFieldCollections()[1].getMetadataTriggerFields()[0].getMetadataFieldId().asString());
	}
}
