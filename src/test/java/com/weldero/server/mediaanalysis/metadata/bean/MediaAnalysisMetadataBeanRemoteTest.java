/*
 * Checks round trips of the media analysis metadata JSON on a deployed server. A new group with
 * two mappings is added to the current IMAGE JSON and stored, then compared through the service's
 * JSON, its mapping list and the configuration file under TEAMS_HOME. The saved JSON is then
 * written back, and the group must be gone from all three. Before that, an AUDIO update must be
 * refused and leave everything unchanged. mappingsOf and group read the stored state for these
 * comparisons.
 */
package com.weldero.server.mediaanalysis.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;
import com.weldero.mediaanalysis.metadata.interfaces.MediaAnalysisMetadataService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The mappings of media analysis results to metadata fields (the administration's JSON: nested groups, an identifier
 * mapped to a field id), which MAJobResponseProcessingMDBean applies to the analysed assets: an edited JSON becomes
 * groups and mappings in the database and the image configuration file, and writing the earlier JSON back removes them.
 */
public class MediaAnalysisMetadataBeanRemoteTest
{
	/**
	 * Maps identifier to field id for each mapping whose group id equals the given group's id.
	 * Because it needs only that id, it still works once the group is deleted, when the result
	 * must be empty.
	 */
	private static Map<String, String> mappingsOf(MediaAnalysisMetadataService service, MediaAnalysisMetadataGroup group,
		SecuritySession session) throws Exception
	{
		Map<String, String> mappings = new HashMap<String, String>();
		for (MediaAnalysisMetadataMapping mapping : service.retrieveMediaAnalysisMetadataMappings(session))
		{
			if (group.getId().equals(mapping.getGroupId()))
			{
				mappings.put(mapping.getIdentifier(), mapping.getFieldId());
			}
		}
		return mappings;
	}

	/**
	 * Searches the IMAGE groups for an exact name match; returns null when none matches.
	 */
	private static MediaAnalysisMetadataGroup group(MediaAnalysisMetadataService service, String name, SecuritySession session)
		throws Exception
	{
		for (MediaAnalysisMetadataGroup group : service.retrieveMediaAnalysisMetadataGroupsByType("IMAGE", session))
		{
			if (group.getGroupName().equals(name))
			{
				return group;
			}
		}
		return null;
	}

	@Test
	public void editedMappingsAreStoredAndWrittenAndRemovedAgain() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		MediaAnalysisMetadataService service = DeployedServer.bean("MediaAnalysisMetadataBean", MediaAnalysisMetadataService.class);
		String before = service.convertMediaAnalysisMetadataToJSON("IMAGE", session);
		// Base-36 nanoTime gives a group name that no earlier run has used.
		String name = "Dim" + Long.toString(System.nanoTime(), 36);
		JsonObject json = new JsonParser().parse(before).getAsJsonObject();
		JsonObject dimensions = new JsonObject();
		dimensions.addProperty("Width", "ELDANEX.FIELD.WIDTH");
		dimensions.addProperty("Height", "ELDANEX.FIELD.HEIGHT");
		json.add(name, dimensions);

		try
		{
			service.updateMediaAnalysisMetadata(json.toString(), "AUDIO", session);
			fail("took a type other than IMAGE or VIDEO");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
		}
		// The IMAGE JSON must be unchanged, so the refused update wrote nothing.
		assertEquals(before, service.convertMediaAnalysisMetadataToJSON("IMAGE", session));

		service.updateMediaAnalysisMetadata(json.toString(), "IMAGE", session);
		MediaAnalysisMetadataGroup group = group(service, name, session);
		assertEquals("IMAGE", group.getType());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Width", "ELDANEX.FIELD.WIDTH");
		expected.put("Height", "ELDANEX.FIELD.HEIGHT");
		assertEquals(expected, mappingsOf(service, group, session));
		// JsonObject equality compares members, so the group read back must hold exactly the two
		// mappings.
		assertEquals(dimensions, new JsonParser().parse(service.convertMediaAnalysisMetadataToJSON("IMAGE", session)).getAsJsonObject().get(name));
		// The same group must also be written to the configuration file under the directory named
		// by TEAMS_HOME.
		File file = new File(System.getenv("TEAMS_HOME"), "data/mediaanalysis/MediaAnalysis_Configuration.json");
		assertEquals(dimensions, new JsonParser().parse(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject().get(name));

		// the earlier JSON again: the group and its two mappings are removed
		service.updateMediaAnalysisMetadata(before, "IMAGE", session);
		assertEquals(null, group(service, name, session));
		assertTrue(mappingsOf(service, group, session).isEmpty());
		// The file is checked as plain text: the unique name must not appear anywhere in it.
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains(name));
	}
}
