/*
 * The test saves two link types under ids made unique per run, links one to the other as its
 * reciprocal, deletes the other and reads the result back through read. It then checks that an
 * update of the deleted type fails. read fetches the whole list on every call, so each check sees
 * the server's current state.
 */
package com.eldanex.server.links.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.links.interfaces.LinkTypeService;
import com.eldanex.test.DeployedServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * LinkTypeBean on the deployed server: two link types are saved, one updated and one deleted, as read
 * back; an update of a link type that does not exist is refused.
 */
public class LinkTypeBeanRemoteTest
{
	/**
	 * Maps each returned link type by id. If an id came back twice, the later entry would replace
	 * the earlier.
	 */
	private static Map<TeamsIdentifier, LinkType> read(LinkTypeService linkTypes) throws BaseTeamsException
	{
		Map<TeamsIdentifier, LinkType> byId = new HashMap<TeamsIdentifier, LinkType>();
		for (LinkType linkType : linkTypes.retrieveLinkTypes(DeployedServer.session()))
		{
			byId.put(linkType.getId(), linkType);
		}
		return byId;
	}

	@Test
	public void linkTypesAreSavedUpdatedAndDeleted() throws Exception
	{
		LinkTypeService linkTypes = DeployedServer.bean("LinkTypeBean", LinkTypeService.class);
		// nanoTime in base 36, upper-cased, keeps ids and names apart between runs; for example
		// 255 becomes "73".
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();
		LinkType cites = new LinkType();
		cites.setId(new TeamsIdentifier("CITES." + unique));
		cites.setName("Cites " + unique);
		LinkType cited = new LinkType();
		cited.setId(new TeamsIdentifier("CITED BY." + unique));
		cited.setName("Cited by " + unique);
		linkTypes.saveNewLinkType(cites, DeployedServer.session());
		linkTypes.saveNewLinkType(cited, DeployedServer.session());

		cites.setDescription("the source cites the destination");
		// cites is updated to name cited as its reciprocal before cited is deleted. The assertions
		// below show that the reciprocal id stays on cites after the deletion.
		cites.setReciprocalLinkTypeId(cited.getId());
		linkTypes.updateLinkType(cites, DeployedServer.session());
		linkTypes.deleteLinkTypeById(cited.getId(), DeployedServer.session());
		Map<TeamsIdentifier, LinkType> byId = read(linkTypes);
		assertEquals("the source cites the destination", byId.get(cites.getId()).getDescription());
		assertEquals(cited.getId(), byId.get(cites.getId()).getReciprocalLinkTypeId());
		assertFalse(byId.containsKey(cited.getId()));

		try
		{
			// cited no longer exists, so the update must throw; the expected failure is identified
			// only by the message id checked below.
			linkTypes.updateLinkType(cited, DeployedServer.session());
			fail("a deleted link type was updated");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg327685", e.getMessageId());
		}
	}
}
