/*
 * The embedded metadata mapping bean on the deployed server is driven through its remote
 * interface, and every result is checked by reading the mappings back from the same bean. Each
 * test makes group and field names unique with System.nanoTime(), so mappings left on the shared
 * server by earlier runs never change the counts. The mappings helper builds the unsaved mappings
 * that both tests pass to the bean's create and update calls.
 */
package com.eldanex.server.embedded.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.interfaces.EmbeddedMetadataService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * EmbeddedMetadataBean on the deployed server: a group of mappings is created, one mapping removed and
 * the group deleted; the stored editable flag lets an editable group go and keeps a default (non-editable) one.
 * A field's field value mappings (REGEX) are read back without its group mappings.
 */
public class EmbeddedMetadataBeanRemoteTest
{
	@Test
	public void editableGroupIsUpdatedAndDeletedDefaultGroupIsKept() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		EmbeddedMetadataService bean = DeployedServer.bean("EmbeddedMetadataBean", EmbeddedMetadataService.class);
		// The nanoTime suffix keeps this group apart from any group an earlier run left behind, so
		// the retrieve below sees only the two mappings made here.
		String group = "EmbTest" + System.nanoTime();
		bean.createEmbeddedMetadataConfigurationGroup(mappings(group, true, "Title", "Headline"), session);

		List<EmbeddedMetadataConfiguration> stored = bean.retrieveEmbeddedMetadataConfigurationsFiltered(group, "READ", session);
		assertEquals(2, stored.size());
		assertTrue(stored.get(0).isEditable());
		// An empty added list and a one-element removed list take out just the first stored
		// mapping; the check that Headline remains relies on the retrieve returning Title first.
		bean.updateEmbeddedMetadataConfigurationGroup(new ArrayList<EmbeddedMetadataConfiguration>(), Collections.singletonList(stored.get(0)), session);
		stored = bean.retrieveEmbeddedMetadataConfigurationsFiltered(group, "READ", session);
		assertEquals(1, stored.size());
		assertEquals("Headline", stored.get(0).getIdentifier());
		// The group delete takes the same tag mode the group was created with, and afterwards the
		// retrieve returns no mappings at all.
		bean.deleteEmbeddedMetadataConfigurationGroup(group, "READ", session);
		assertEquals(0, bean.retrieveEmbeddedMetadataConfigurationsFiltered(group, "READ", session).size());

		String defaultGroup = group + "D";
		// Passing false stores the mapping as non-editable, which is what makes the delete below
		// fail.
		bean.createEmbeddedMetadataConfigurationGroup(mappings(defaultGroup, false, "Title"), session);
		try
		{
			bean.deleteEmbeddedMetadataConfigurationGroup(defaultGroup, "READ", session);
			fail("a default group was deleted");
		}
		catch (BaseTeamsException e)
		{
			// Comparing the message id makes sure the delete was refused by the editable rule and
			// not by some other error.
			assertEquals("message.error.cannot.edit.non.editable.mappings", e.getMessageId());
		}
		// The refused delete leaves the group's single mapping in place.
		assertEquals(1, bean.retrieveEmbeddedMetadataConfigurationsFiltered(defaultGroup, "READ", session).size());
	}

	@Test
	public void fieldValueMappingsOfAFieldAreItsRegexMappings() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		EmbeddedMetadataService bean = DeployedServer.bean("EmbeddedMetadataBean", EmbeddedMetadataService.class);
		String group = "EmbRegex" + System.nanoTime();
		List<EmbeddedMetadataConfiguration> added = mappings(group, true, "Title", "Headline");
		// Each mapping gets a field id that is unique to this run, so the retrieve by field id can
		// only find these two mappings.
		String field = "ELDANEX.FIELD." + group;
		for (EmbeddedMetadataConfiguration c : added)
		{
			c.setFieldId(field);
		}
		// Only Headline is marked REGEX, and Title keeps the type the helper left it with, so the
		// retrieve by field id must return Headline alone.
		added.get(1).setMappingType("REGEX");
		bean.updateFieldValueEmbeddedMetadataConfigurations(added, new ArrayList<EmbeddedMetadataConfiguration>(), session);

		List<EmbeddedMetadataConfiguration> fieldValues = bean.retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId(field, session);
		assertEquals(1, fieldValues.size());
		assertEquals("Headline", fieldValues.get(0).getIdentifier());
	}

	/**
	 * Builds one unsaved mapping per identifier, in argument order, all in the given group with
	 * READ tag mode and the given editable flag.
	 */
	private static List<EmbeddedMetadataConfiguration> mappings(String group, boolean editable, String... identifiers)
	{
		List<EmbeddedMetadataConfiguration> list = new ArrayList<EmbeddedMetadataConfiguration>();
		for (String identifier : identifiers)
		{
			EmbeddedMetadataConfiguration c = new EmbeddedMetadataConfiguration();
			// Every mapping starts on the same field; the regex test then overwrites this with its
			// own field id.
			c.setFieldId("ELDANEX.FIELD.ASSET NAME");
			c.setGroupName(group);
			c.setTagMode("READ");
			c.setIdentifier(identifier);
			c.setEditable(editable);
			list.add(c);
		}
		return list;
	}
}
