/*
 * Creates a notifier by running the ConfigureAssetEventNotifier tool's main method in process,
 * then finds it among the notifiers AssetEventNotifierBean returns and checks its URL and event
 * count. It then sends the bean four mappings: both imported assets, the first again, and one with
 * no asset. Afterwards it reads OTMM_EVENT_NOTIFIER_ASSETS directly through SecDbConnector to see
 * which rows were stored.
 */
package com.eldanex.server.asset.notifier.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.asset.notifier.interfaces.AssetEventNotifierService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.tools.admin.notifier.ConfigureAssetEventNotifier;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import evsara.admin.security.SecDbConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * AssetEventNotifierBean on the deployed server: a notifier that the set-up tool (ConfigureAssetEventNotifier)
 * made is read back with its events, and is associated with two imported assets; a repeated
 * association and one without an asset add no row.
 */
public class AssetEventNotifierBeanRemoteTest
{
	@Test
	public void notifierIsReadAndAssociatedWithAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetEventNotifierService bean = DeployedServer.bean("AssetEventNotifierBean", AssetEventNotifierService.class);
		// The nanosecond suffix keeps the id unique per run, so both the lookup and the table
		// query see only this run's notifier.
		String notifierId = "notifier-" + System.nanoTime();
		// The URL given here is the value asserted after the notifier is read back through the
		// bean.
		ConfigureAssetEventNotifier.main(new String[] { notifierId, "Test feed", "http://feed.example/notify", "a=1", "feeder", "pw" });
		List<AssetIdentifier> ids = ImportedAssets.importAssets("notifier", 2);

		AssetEventNotifier notifier = null;
		// Every notifier is scanned; a candidate with the matching id replaces any earlier one, so
		// the last match wins.
		for (AssetEventNotifier candidate : bean.retrieveAllEventNotifiers(true, session))
		{
			if (candidate.getNotifierId().asString().equals(notifierId))
			{
				notifier = candidate;
			}
		}
		assertNotNull(notifier);
		assertEquals("http://feed.example/notify", notifier.getNotificationUrl());
		// The tool is expected to give a new notifier exactly three events.
		assertEquals(3, notifier.getNotifierEvents().size());

		List<EventNotifierAssetMapping> mappings = new ArrayList<EventNotifierAssetMapping>();
		// Four mappings go in: the two assets, a repeat of the first, and a null asset; only two
		// rows may come out.
		for (AssetIdentifier id : new AssetIdentifier[] { ids.get(0), ids.get(1), ids.get(0), null })
		{
			EventNotifierAssetMapping mapping = new EventNotifierAssetMapping();
			mapping.setNotifierID(new TeamsIdentifier(notifierId));
			mapping.setAssetId(id);
			mappings.add(mapping);
		}
		bean.createNotifierAssetAssociation(mappings, session);
		// The query sorts by UOI_ID, so this expected order holds only when the first asset's id
		// sorts before the second's.
		assertEquals(ids.get(0).asString() + "," + ids.get(1).asString(), associatedAssets(notifierId));
	}

	private static String associatedAssets(String notifierId) throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		// The connection is opened outside the try and closed in the finally, so it is released
		// even if the query throws.
		Connection conn = db.openSecDatabase();
		try (PreparedStatement st = conn.prepareStatement("select UOI_ID from OTMM_EVENT_NOTIFIER_ASSETS where NOTIFIER_ID = ? order by UOI_ID"))
		{
			st.setString(1, notifierId);
			StringBuilder ids = new StringBuilder();
			ResultSet rs = st.executeQuery();
			while (rs.next())
			{
				// A comma is added before every row but the first: rows X and Y give "X,Y", and no
				// rows give an empty string.
				ids.append(ids.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			return ids.toString();
		}
		finally
		{
			db.closeSecDatabase(conn);
		}
	}
}
