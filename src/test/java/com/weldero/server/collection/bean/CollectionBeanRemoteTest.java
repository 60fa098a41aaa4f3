package com.weldero.server.collection.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.collection.interfaces.CollectionService;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Assets added to a collection (selected by id) are its assets; an asset that is in it already is not added twice. A
 * collection created shared with two users is stored with their shares, and its permission event mails them
 * (CollectionSubscriptionEventListener: one mail to both, the subscription mail's own text).
 */
public class CollectionBeanRemoteTest
{
	private static AssetIdsSelectionContext select(List<? extends TeamsIdentifier> ids)
	{
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ids));
		return selection;
	}

	/** The collection's assets' ids, one entry per asset row, sorted. */
	private static List<String> assets(CollectionService collections, TeamsIdentifier id, SecuritySession session) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		collections.getCollectionAssets(id, 0, 10, new AssetDataLoadRequest(), null, null, null, session).getAssets().forEach(a -> ids.add(a.getAssetId().asString()));
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void addedAssetsAreTheCollectionsAssetsOnce() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> ids = ImportedAssets.importAssets("coll", 3);
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection collection = new Collection();
		collection.setName("coll" + Long.toString(System.nanoTime(), 36));
		collection.setCollectionType(CollectionType.PRIVATE);
		collection = collections.createCollection(collection, null, session);
		List<TeamsIdentifier> target = new ArrayList<TeamsIdentifier>(Arrays.asList(collection.getId()));

		collections.addAssetsToCollection(null, target, select(ids.subList(0, 2)), session);
		List<String> expected = new ArrayList<String>(Arrays.asList(ids.get(0).asString(), ids.get(1).asString()));
		Collections.sort(expected);
		assertEquals(expected, assets(collections, collection.getId(), session));

		collections.addAssetsToCollection(null, new ArrayList<TeamsIdentifier>(target), select(ids.subList(1, 3)), session);
		assertEquals(3, assets(collections, collection.getId(), session).size());
	}

	@Test
	public void sharedCollectionIsStoredAndMailsItsUsers() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<TeamsUser> users = Arrays.asList(Mailbox.user("Ann"), Mailbox.user("Bob"));
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection collection = new Collection();
		collection.setName("shared" + Long.toString(System.nanoTime(), 36));
		collection.setCollectionType(CollectionType.SHARED);
		List<CollectionShareAccessInfo> shares = new ArrayList<CollectionShareAccessInfo>();
		for (TeamsUser user : users)
		{
			CollectionShareAccessInfo share = new CollectionShareAccessInfo();
			share.setAccessLevel(CollectionAccessLevel.USER);
			share.setUserId(user.getUserId());
			share.setAccessId(new TeamsNumberIdentifier(1L));
			shares.add(share);
		}
		collection.setCollectionShareAccessInfo(shares);
		collection = collections.createCollection(collection, null, session);

		assertEquals(2, collections.getUserCollectionById(collection.getId(), "full", session).getCollectionShareAccessInfo().size());
		for (TeamsUser user : users)
		{
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Eldanex workflow notification", mails.get(0).getSubject());
			assertTrue(mails.get(0).getHeader("X-RcptTo", ",").contains(users.get(0).getEmailAddress()));
			assertTrue(mails.get(0).getHeader("X-RcptTo", ",").contains(users.get(1).getEmailAddress()));
			String body = Mailbox.text(mails.get(0));
			assertTrue(body, body.startsWith("You are notified of an event about a project you are a participant of: \n\n"
				+ "  Event:            Collection permissions granted\n  Project:          " + collection.getName() + "\n"));
		}
	}
}
