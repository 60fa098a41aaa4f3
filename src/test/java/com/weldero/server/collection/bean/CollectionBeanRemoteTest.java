/*
 * Runs the collection bean on the deployed server: each test takes a session and a CollectionBean
 * proxy, makes its own private collections through create, and fills them either with an id
 * selection from select or with a saved search. It reads results back through assets and ids,
 * which sort the id strings so comparisons do not depend on the order the server returns.
 * Thumbnail tests write the needed column straight into the database, run the server task through
 * InServer.task, then reread the collection with the "full" load. The sharing test reads each
 * user's mailbox through Mailbox.
 */
package com.weldero.server.collection.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionFilters;
import com.weldero.collection.CollectionList;
import com.weldero.collection.CollectionType;
import com.weldero.collection.interfaces.CollectionService;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.task.RemoveAssetsFromCollectionTask;
import com.weldero.server.collection.task.RemoveCollectionThumbnailTask;
import com.weldero.server.collection.task.SetCollectionThumbnailTask;

import java.sql.Connection;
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
	/**
	 * Copies the ids into a new list typed as TeamsIdentifier, which lets a List of
	 * AssetIdentifier, including a subList view, be passed where the selection needs
	 * List<TeamsIdentifier>.
	 */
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
		// Reads from offset 0 with a page of 10, so only the first ten assets are seen; the tests
		// here put at most three in a collection.
		collections.getCollectionAssets(id, 0, 10, new AssetDataLoadRequest(), null, null, null, session).getAssets().forEach(a -> ids.add(a.getAssetId().asString()));
		// Sorting lets tests compare against a sorted expected list whatever order the server
		// pages in.
		Collections.sort(ids);
		return ids;
	}

	/**
	 * Gives a new private collection as stored by the server, so its id is set.
	 */
	private static Collection create(CollectionService collections, SecuritySession session) throws Exception
	{
		Collection collection = new Collection();
		// The suffix is System.nanoTime in base 36, e.g. 1295 gives "zz", so repeated calls and
		// runs get different names.
		collection.setName("coll" + Long.toString(System.nanoTime(), 36));
		collection.setCollectionType(CollectionType.PRIVATE);
		return collections.createCollection(collection, null, session);
	}

	/** The ids of the listed collections, sorted. */
	private static List<String> ids(CollectionList list)
	{
		List<String> ids = new ArrayList<String>();
		list.getCollections().forEach(c -> ids.add(c.getId().asString()));
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void collectionsListedByIdAndTypeAreThoseOfTheIdsOfThatType() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection first = create(collections, session);
		Collection second = create(collections, session);
		// A third private collection left out of the id list; the listing must not include it even
		// though its type matches.
		create(collections, session);
		CollectionFilters filters = new CollectionFilters();
		filters.setCollectionIdList(new ArrayList<TeamsIdentifier>(Arrays.asList(first.getId(), second.getId())));
		// Id and type filters are set together, so the result is the ids that are also PRIVATE.
		filters.setFiltersType(new ArrayList<CollectionConstants.CollectionFiltersType>(Arrays.asList(CollectionConstants.CollectionFiltersType.PRIVATE)));

		List<String> expected = new ArrayList<String>(Arrays.asList(first.getId().asString(), second.getId().asString()));
		Collections.sort(expected);
		// Both expected ids are private, so the listing must equal exactly those two, sorted.
		assertEquals(expected, ids(collections.getUserCollections(0, 10, null, filters, session)));
	}

	@Test
	public void anAssetsCollectionsCountOnlyTheCollectionsThatHoldIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<AssetIdentifier> asset = ImportedAssets.importAssets("held", 1);
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection holding = create(collections, session);
		// A second collection that does not hold the asset; it must not appear and must not count.
		create(collections, session);
		collections.addAssetsToCollection(null, new ArrayList<TeamsIdentifier>(Arrays.asList(holding.getId())), select(asset), session);

		CollectionList list = collections.retrieveAssetCollections(asset.get(0), 0, 10, null, session);
		assertEquals(Arrays.asList(holding.getId().asString()), ids(list));
		// Both the total and the actual count must be 1, matching the single holding collection.
		assertEquals(1, list.getCollectionSummary().getTotalNumberOfItems());
		assertEquals(1, list.getCollectionSummary().getActualCountOfItems());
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
		// The one-element target list is reused below through a copy.
		List<TeamsIdentifier> target = new ArrayList<TeamsIdentifier>(Arrays.asList(collection.getId()));

		collections.addAssetsToCollection(null, target, select(ids.subList(0, 2)), session);
		List<String> expected = new ArrayList<String>(Arrays.asList(ids.get(0).asString(), ids.get(1).asString()));
		Collections.sort(expected);
		assertEquals(expected, assets(collections, collection.getId(), session));

		// The second selection overlaps the first on ids.get(1): {0,1} then {1,2} gives the three
		// assets 0, 1 and 2, so a size of 3 rather than 4 shows the repeated asset was not added
		// again.
		collections.addAssetsToCollection(null, new ArrayList<TeamsIdentifier>(target), select(ids.subList(1, 3)), session);
		assertEquals(3, assets(collections, collection.getId(), session).size());
	}

	@Test
	public void aCollectionWithoutAThumbnailGivesNone() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		// A fresh collection has had no thumbnail set, so the bean must give null.
		assertNull(collections.getCollectionThumbnail(create(collections, session).getId(), session));
	}

	@Test
	public void removingTheThumbnailOfAGivenCollectionStoresIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection collection = create(collections, session);
		AssetIdentifier asset = ImportedAssets.importAssets("thumb", 1).get(0);
		try (Connection db = Database.connect())
		{
			// Sets the collection's thumbnail column directly so there is a thumbnail for the
			// removal task to clear.
			Database.prepare(db, "UPDATE OTMM_COLLECTIONS SET THUMBNAIL_ORIGINAL_ID = ? WHERE ID = ?", asset.asString(), collection.getId().asString()).executeUpdate();
		}

		// The task takes the collection as read with the "full" load, then the collection is read
		// again to see what was stored.
		InServer.task(RemoveCollectionThumbnailTask.class, session, collections.getUserCollectionById(collection.getId(), "full", session));
		assertNull(collections.getUserCollectionById(collection.getId(), "full", session).getThumbnailOriginalId());
	}

	@Test
	public void settingTheThumbnailOfAGivenCollectionStoresIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection collection = create(collections, session);
		AssetIdentifier asset = ImportedAssets.importAssets("thumb", 1).get(0);
		try (Connection db = Database.connect())
		{
			// Gives the asset a thumbnail content id (its own id) before the task runs.
			Database.prepare(db, "UPDATE UOIS SET THUMBNAIL_CONTENT_ID = ? WHERE UOI_ID = ?", asset.asString(), asset.asString()).executeUpdate();
		}

		InServer.task(SetCollectionThumbnailTask.class, session, collections.getUserCollectionById(collection.getId(), "full", session), asset);
		// The stored thumbnail original id must be the asset's id.
		assertEquals(asset.asString(), collections.getUserCollectionById(collection.getId(), "full", session).getThumbnailOriginalId().asString());
	}

	/** A new collection whose source is a saved search that finds the assets. */
	private static Collection searchCollection(CollectionService collections, String unique, SecuritySession session) throws Exception
	{
		Search search = new Search();
		search.setName(unique);
		// The condition is that the asset name field contains the unique string; the tests expect
		// it to find exactly the assets imported under that string.
		search.addCondition(new SearchScalarCondition(new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME"), SearchConstants.OPERATOR_ID__CHAR_CONTAINS, unique));
		SearchSelectionContext saved = new SearchSelectionContext();
		saved.setSavedSearchId(DeployedServer.bean("AssetSearchBean", AssetSearchService.class).createSavedSearch(search, session).getId());
		Collection collection = create(collections, session);
		// Adding with a saved-search selection makes the search the collection's source rather
		// than a fixed id list.
		collections.addAssetsToCollection(null, new ArrayList<TeamsIdentifier>(Arrays.asList(collection.getId())), saved, session);
		return collection;
	}

	@Test
	public void removingAnAssetFromASearchCollectionKeepsTheOtherHits() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		// A per-run unique string keeps assets from earlier runs out of the saved search's hits.
		String unique = "hits" + Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> hits = ImportedAssets.importAssets(unique, 3);
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection collection = searchCollection(collections, unique, session);

		// The task takes the collection ids and the asset ids to remove; removing hit 0 of three
		// must leave hits 1 and 2.
		InServer.task(RemoveAssetsFromCollectionTask.class, session, new ArrayList<TeamsIdentifier>(Arrays.asList(collection.getId())),
			new ArrayList<AssetIdentifier>(hits.subList(0, 1)));
		List<String> expected = new ArrayList<String>(Arrays.asList(hits.get(1).asString(), hits.get(2).asString()));
		Collections.sort(expected);
		assertEquals(expected, assets(collections, collection.getId(), session));
	}

	@Test
	public void assetsSelectedForRemovalFromASearchCollectionLeaveIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String unique = "sel" + Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> hits = ImportedAssets.importAssets(unique, 3);
		CollectionService collections = DeployedServer.bean("CollectionBean", CollectionService.class);
		Collection collection = searchCollection(collections, unique, session);

		// Removing hits 0 and 1 through the bean with an id selection must leave only hit 2,
		// although the search still finds all three.
		collections.removeAssetsFromCollection(new ArrayList<TeamsIdentifier>(Arrays.asList(collection.getId())), select(hits.subList(0, 2)), session);
		assertEquals(Arrays.asList(hits.get(2).asString()), assets(collections, collection.getId(), session));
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
			// Each share is built with access id 1 and user-level access for one user.
			share.setAccessId(new TeamsNumberIdentifier(1L));
			shares.add(share);
		}
		collection.setCollectionShareAccessInfo(shares);
		// The stored collection replaces the local one so its id and name are the server's.
		collection = collections.createCollection(collection, null, session);

		// Reading back with the "full" load must give one share per user, two in all.
		assertEquals(2, collections.getUserCollectionById(collection.getId(), "full", session).getCollectionShareAccessInfo().size());
		for (TeamsUser user : users)
		{
			// Waits up to 60 seconds for one mail in each user's box and expects exactly one.
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Eldanex workflow notification", mails.get(0).getSubject());
			// The X-RcptTo header, joined with commas, must name both users, so the same single
			// mail went to both.
			assertTrue(mails.get(0).getHeader("X-RcptTo", ",").contains(users.get(0).getEmailAddress()));
			assertTrue(mails.get(0).getHeader("X-RcptTo", ",").contains(users.get(1).getEmailAddress()));
			// The body must open with the notification text, the event name and the collection's
			// name as the project.
			String body = Mailbox.text(mails.get(0));
			assertTrue(body, body.startsWith("You are notified of an event about a project you are a participant of: \n\n"
				+ "  Event:            Collection permissions granted\n  Project:          " + collection.getName() + "\n"));
		}
	}
}
