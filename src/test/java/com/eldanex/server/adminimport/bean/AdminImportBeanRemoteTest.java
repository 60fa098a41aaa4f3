/*
 * Imports link types through AdminImportBean on the deployed server and reads them back through
 * LinkTypeBean, with the session and beans from DeployedServer. Each test gives its ids and names
 * a suffix from System.nanoTime in upper-case base 36, so reruns against the same server make new
 * link types. The size of the list importLinkTypes returns is checked as the number of link types
 * it imported.
 */
package com.eldanex.server.adminimport.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.admin.interfaces.AdminImportService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.links.interfaces.LinkTypeService;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * AdminImportBean on the deployed server, importing link types (as the administration import tool
 * sends them): two new ones are imported, an existing one is left alone without the overwrite flag and
 * replaced with it.
 */
public class AdminImportBeanRemoteTest
{
	private static LinkType linkType(String id, String name, String description)
	{
		LinkType linkType = new LinkType();
		linkType.setId(new TeamsIdentifier(id));
		linkType.setName(name);
		linkType.setDescription(description);
		linkType.setEditable(true);
		return linkType;
	}

	/**
	 * Maps the id of every link type on the server to its description; an id that is not there
	 * gives null from get.
	 */
	private static Map<TeamsIdentifier, String> descriptions() throws Exception
	{
		Map<TeamsIdentifier, String> byId = new HashMap<TeamsIdentifier, String>();
		for (LinkType linkType : DeployedServer.bean("LinkTypeBean", LinkTypeService.class).retrieveLinkTypes(DeployedServer.session()))
		{
			byId.put(linkType.getId(), linkType.getDescription());
		}
		return byId;
	}

	@Test
	public void linkTypesAreImportedAndOverwrittenOnlyWhenAsked() throws Exception
	{
		AdminImportService imports = DeployedServer.bean("AdminImportBean", AdminImportService.class);
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();
		LinkType parts = linkType("PART OF." + unique, "Part of " + unique, "first");
		LinkType wholes = linkType("HAS PART." + unique, "Has part " + unique, "first");
		// Both ids are new, so without overwrite both are imported and the returned list has two
		// entries.
		assertEquals(2, imports.importLinkTypes(Arrays.asList(parts, wholes), false, DeployedServer.session()).size());

		parts.setDescription("second");
		// The id already exists and overwrite is false, so nothing is imported and the stored
		// description stays "first".
		assertEquals(0, imports.importLinkTypes(Arrays.asList(parts), false, DeployedServer.session()).size());
		assertEquals("first", descriptions().get(parts.getId()));
		// With overwrite true, the same link type is imported again, so its description becomes
		// "second" while wholes keeps "first".
		assertEquals(1, imports.importLinkTypes(Arrays.asList(parts), true, DeployedServer.session()).size());
		assertEquals("second", descriptions().get(parts.getId()));
		assertEquals("first", descriptions().get(wholes.getId()));
	}

	@Test
	public void secondLinkTypeWithTheSameNameInOneImportIsNotCreated() throws Exception
	{
		AdminImportService imports = DeployedServer.bean("AdminImportBean", AdminImportService.class);
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();
		// Different ids but the same name, which the import has to refuse.
		LinkType first = linkType("LINKED.A." + unique, "Linked " + unique, "first");
		LinkType second = linkType("LINKED.B." + unique, "Linked " + unique, "second");
		try
		{
			imports.importLinkTypes(Arrays.asList(first, second), false, DeployedServer.session());
			fail("two link types of one name were imported");
		}
		catch (BaseTeamsException expected)
		{
		}
		// The second link type must not exist after the refused import.
		assertEquals(null, descriptions().get(second.getId()));
	}
}
