/*
 * Checks how ContentManagerEntity builds the content manager its row names. A row's class name is
 * instantiated, initialized with the row's attribute map and storage root, and then cached on the
 * entity, so repeat calls give the same instance. A null name, a class that is no
 * EldanexContentManager, or a name that cannot be loaded must each raise BaseTeamsException.
 * RecordingContentManager counts constructions and keeps what initialize received, so both tests
 * can check the result without storage.
 */
package com.eldanex.server.content.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.content.EldanexContentManager;

/**
 * A content manager row builds its content manager from the class it names, initialized with its
 * attributes and storage root, once; a row naming no class or a class that is no content manager is
 * refused.
 */
public class ContentManagerEntityTest
{
	/** A content manager that records how it was initialized. */
	public static class RecordingContentManager implements EldanexContentManager
	{
		/**
		 * The count is static and shared by every test in the JVM, so tests compare against a
		 * snapshot rather than an absolute number.
		 */
		static int created;
		Map<String, String> attributes;
		String root;

		public RecordingContentManager()
		{
			created++;
		}

		/**
		 * Keeps both arguments so the test can check that the row's attribute map and storage root
		 * reached the manager.
		 */
		public void initialize(Map<String, String> connectionParams, String storageRoot)
		{
			attributes = connectionParams;
			root = storageRoot;
		}

		/**
		 * The storage methods are inert stubs, because only construction and initialization are
		 * exercised.
		 */
		public ContentData readContent(ContentInfo info, ContentDataRequest request, ContentData.ContentDataSource type,
				ServerPluginResources resources) throws BaseTeamsException, IOException
		{
			return null;
		}

		public ContentInfo renameContent(String newUuid, ContentInfo info, ServerPluginResources resources)
		{
			return info;
		}

		public ContentInfo storeContent(ContentInfo info, ContentDataRequest request, ServerPluginResources resources)
		{
			return info;
		}

		public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource type)
		{
			return type;
		}

		public void deleteContent(ContentInfo info, ContentDataRequest request, ServerPluginResources resources)
		{
		}

		public boolean validateConnection()
		{
			return true;
		}
	}

	@Test
	public void theManagerIsBuiltOnceFromTheRow() throws BaseTeamsException
	{
		ContentManagerEntity entity = new ContentManagerEntity();
		entity.setId(new TeamsIdentifier("FS"));
		entity.setEldanexContentManagerClassname(RecordingContentManager.class.getName());
		entity.setStorageRoot("/repo");
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("separator_char", "/");
		entity.setAttributesMap(attributes);
		// Snapshot of the counter, so the check holds whatever other tests have already built.
		int before = RecordingContentManager.created;

		RecordingContentManager manager = (RecordingContentManager) entity.getEldanexContentManager();
		assertSame(manager, entity.getEldanexContentManager());
		assertEquals(before + 1, RecordingContentManager.created);
		assertEquals("/repo", manager.root);
		assertEquals("/", manager.attributes.get("separator_char"));
	}

	@Test
	public void aRowWithoutAContentManagerClassIsRefused()
	{
		// A null name, a class that is not a content manager, and an unloadable name are three
		// separate ways a row can fail.
		assertRefused(null);
		assertRefused(String.class.getName());
		assertRefused("com.eldanex.no.SuchContentManager");
	}

	private static void assertRefused(String className)
	{
		ContentManagerEntity entity = new ContentManagerEntity();
		entity.setId(new TeamsIdentifier("X"));
		entity.setEldanexContentManagerClassname(className);
		try
		{
			entity.getEldanexContentManager();
			// fail throws AssertionError, which is not a BaseTeamsException, so it escapes the
			// catch below and fails the test.
			fail("a content manager was built from " + className);
		}
		catch (BaseTeamsException expected)
		{
			// refused as it should be
		}
	}
}
