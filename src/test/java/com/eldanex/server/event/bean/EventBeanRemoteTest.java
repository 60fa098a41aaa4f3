/*
 * The event bean's audit queries are tested against events that the server logs when two assets
 * are imported. For each asset, the test first polls the count query until the asynchronously
 * logged add event shows up, then checks the list query, the count query and an explicit
 * event-type filter against it. The criteria helper builds every query, and a last call with no
 * asset type checks the error that the bean returns.
 */
package com.eldanex.server.event.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.AuditActivityRequestCriteria;
import com.eldanex.event.AuditAssetActivity;
import com.eldanex.event.interfaces.EventService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.List;

import org.junit.Test;

/**
 * EventBean reads the events that the program published (its interface only retrieves): the import of two assets
 * publishes an ADD_ASSET event for each, logged to WORKFLOW_LOGS; each asset's audit holds its own, filtered by the
 * event types asked for (by default ASSET_EVENT_IDS_FOR_AUDIT).
 */
public class EventBeanRemoteTest
{
	/**
	 * Builds the query for one asset; a null event type leaves the bean's default event types in
	 * force.
	 */
	private static AuditActivityRequestCriteria criteria(AssetIdentifier assetId, String assetType, String eventType)
	{
		AuditActivityRequestCriteria criteria = new AuditActivityRequestCriteria();
		criteria.setAssetId(assetId.asString());
		criteria.setAssetType(assetType);
		criteria.setEventType(eventType);
		return criteria;
	}

	@Test
	public void eachImportedAssetsAuditHoldsItsAddEvent() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		EventService events = DeployedServer.bean("EventBean", EventService.class);
		List<AssetIdentifier> assets = ImportedAssets.importAssets("evt", 2);
		for (AssetIdentifier asset : assets)
		{
			// Waits at most 40 × 250 ms, which is 10 seconds, for the add event to be counted; if
			// it never shows up, the size check below fails.
			for (int i = 0; i < 40 && events.retrieveTotalNumberofAuditEventsByEventIdEventType(criteria(asset, "ASSET", null), session) == 0; i++)
			{
				Thread.sleep(250);
			}
			List<AuditAssetActivity> audit = events.retrieveAuditEventsByEventIdEventType(criteria(asset, "ASSET", null), session);
			// Exactly one audit entry per asset shows that each asset's audit holds only its own
			// add event and not the other asset's.
			assertEquals(1, audit.size());
			assertEquals("ADD_ASSET", audit.get(0).getEventId().asString());
			assertEquals("Add asset", audit.get(0).getEventContextDesc());
			assertEquals(1, events.retrieveTotalNumberofAuditEventsByEventIdEventType(criteria(asset, "ASSET", null), session));
			// Naming only the delete and undelete types leaves out the add event, so nothing is
			// returned.
			assertEquals(0, events.retrieveAuditEventsByEventIdEventType(criteria(asset, "ASSET", "DELETE_ASSET,UNDELETE_ASSET"), session).size());
		}
		try
		{
			// The same query without an asset type is refused, and the message id below tells this
			// refusal apart from other errors.
			events.retrieveTotalNumberofAuditEventsByEventIdEventType(criteria(assets.get(0), null, null), session);
			fail("counted the audit of an object of no type");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
		}
	}
}
