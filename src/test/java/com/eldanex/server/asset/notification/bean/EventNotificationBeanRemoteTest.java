package com.eldanex.server.asset.notification.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.asset.notifier.interfaces.AssetEventNotifierService;
import com.eldanex.common.SystemProperty;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.tools.admin.notifier.ConfigureAssetEventNotifier;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;

/**
 * EventNotificationBean and EventNotificationDLQBean on the deployed server, with the adaptive media delivery service
 * (outside this program; the test opens its receiver on this host) as the external notification service that acts:
 * a notifier made by the set-up tool (ConfigureAssetEventNotifier) watches two imported assets, and adaptive media is
 * switched on for the test's run. Purging three assets sends their purge events through EventNotificationListener to
 * the bean: DeliveryServiceNotification posts the two watched assets' purges to the notifier (the asset not watched
 * is told to nobody) and, as the assets are gone, drops their watch. The receiver refuses the second asset eleven
 * times: the bean sends the event again marked with the failed service, which fails every one of its ten deliveries,
 * so it reaches the dead letters; EventNotificationDLQBean puts it back on event-notify, and the twelfth post succeeds.
 */
public class EventNotificationBeanRemoteTest
{
	/** One notifier for every run: DeliveryServiceNotification reads the notifiers once per server run. */
	private static final String NOTIFIER = "event-notification-test";

	private static final int PORT = 8097;

	@Test
	public void purgesReachTheDeliveryServiceAndAFailedDeliveryComesBackFromTheDeadLetters() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = ImportedAssets.importAssets("event-notify", 3);
		String watched = ids.get(0).asString();
		String refused = ids.get(1).asString();

		Properties client = new Properties();
		try (InputStream in = new FileInputStream(new File(SystemProperty.getTeamsHome(), "config/teams-client.properties")))
		{
			client.load(in);
		}
		String host = client.getProperty("teams.server.host");
		Map<String, List<List<NameValuePair>>> posts = new ConcurrentHashMap<String, List<List<NameValuePair>>>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress(host, PORT), 0);
		receiver.createContext("/notify", exchange -> {
			List<NameValuePair> form = URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			String asset = value(form, "asset");
			List<List<NameValuePair>> received = posts.computeIfAbsent(asset, a -> new CopyOnWriteArrayList<List<NameValuePair>>());
			received.add(form);
			exchange.sendResponseHeaders(asset.equals(refused) && received.size() <= 11 ? 500 : 200, -1);
			exchange.close();
		});
		receiver.start();
		try
		{
			ConfigureAssetEventNotifier.main(new String[] { NOTIFIER, "Delivery service", "http://" + host + ":" + PORT + "/notify", "asset=${LOGICAL_UOI_ID}", "delivery", "pw" });
			List<EventNotifierAssetMapping> mappings = new ArrayList<EventNotifierAssetMapping>();
			for (AssetIdentifier id : ids.subList(0, 2))
			{
				EventNotifierAssetMapping mapping = new EventNotifierAssetMapping();
				mapping.setNotifierID(new TeamsIdentifier(NOTIFIER));
				mapping.setAssetId(id);
				mappings.add(mapping);
			}
			DeployedServer.bean("AssetEventNotifierBean", AssetEventNotifierService.class).createNotifierAssetAssociation(mappings, session);
			adaptiveMedia("Y");

			AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
			assertTrue(assets.lockAssets(ids.toArray(new AssetIdentifier[0]), session).isSuccessful());
			assertTrue(assets.deleteAssets(ids, session).isSuccessful());
			assertEquals(3, assets.purgeAssets(ids, session).getListOfSuccessfulAssetId().size());

			for (int i = 0; i < 120 && !watchedAssets(ids).isEmpty(); i++)
			{
				Thread.sleep(500);
			}
			assertEquals(new ArrayList<String>(), watchedAssets(ids));
			assertEquals(1, posts.get(watched).size());
			List<NameValuePair> post = posts.get(watched).get(0);
			assertEquals("PURGED", value(post, "state"));
			assertEquals(watched, value(post, "vid"));
			assertEquals("1", value(post, "version"));
			assertEquals("true", value(post, "islatest"));
			assertEquals(12, posts.get(refused).size());
			assertEquals(null, posts.get(ids.get(2).asString()));
		}
		finally
		{
			adaptiveMedia("N");
			receiver.stop(0);
		}
	}

	private static String value(List<NameValuePair> form, String name)
	{
		for (NameValuePair pair : form)
		{
			if (pair.getName().equals(name))
			{
				return pair.getValue();
			}
		}
		return null;
	}

	/** Switches adaptive media on or off through SystemBean, as an administrator does. */
	private static void adaptiveMedia(String value) throws Exception
	{
		SecuritySession session = DeployedServer.session();
		SystemService system = DeployedServer.bean("SystemBean", SystemService.class);
		String componentId = system.searchSystemSettings("ADAPTIVE_MEDIA_ENABLED", session).getSystemSettingsSearchResponses().get(0).getComponentId();
		for (SystemConfigurationData setting : system.retrieveSystemSettingsComponentById(new TeamsNumberIdentifier(componentId), session).getSystemConfigurationDataList())
		{
			if (setting.getName().equals("ADAPTIVE_MEDIA_ENABLED"))
			{
				setting.setValue(value);
				system.addOrUpdateSystemSetting(setting, session);
			}
		}
	}

	/** The given assets that a notifier still watches. */
	private static List<String> watchedAssets(List<AssetIdentifier> ids) throws Exception
	{
		List<String> watched = new ArrayList<String>();
		try (Connection conn = Database.connect();
			PreparedStatement st = conn.prepareStatement("select UOI_ID from OTMM_EVENT_NOTIFIER_ASSETS where UOI_ID in (?, ?, ?)"))
		{
			for (int i = 0; i < 3; i++)
			{
				st.setString(i + 1, ids.get(i).asString());
			}
			ResultSet rs = st.executeQuery();
			while (rs.next())
			{
				watched.add(rs.getString(1));
			}
		}
		return watched;
	}
}
