package com.eldanex.server.asset.entity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.loader.criteria.CriteriaQueryTranslator;
import org.junit.Test;

/**
 * The asset, content and embedded metadata mappings fit the entity classes, and the named queries that
 * the asset, content info and embedded metadata storage managers ask for are there and parse (no
 * database needed).
 */
public class AssetMappingTest
{
	private static final String ASSET = "com.eldanex.server.asset.entity.AssetEntityStorageManager.";
	private static final String CONTENT = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.";
	private static final String EMBEDDED = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.";

	@Test
	public void assetContentAndEmbeddedMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/asset/entity/Asset.hbm.xml")
			.addResource("com/weldero/server/job/entity/Job.hbm.xml")
			.addResource("com/eldanex/server/content/entity/Content.hbm.xml")
			.addResource("com/eldanex/server/embedded/metadata/entity/EmbeddedMetadata.hbm.xml")
			.buildMetadata();
		for (String entity : new String[] { AssetEntity.class.getName(), "com.eldanex.server.lock.entity.ObjectLockEntity",
				"com.eldanex.server.asset.admin.entity.TransientAssetEntity", "com.eldanex.server.content.entity.ContentManagerEntity",
				"com.eldanex.server.content.entity.ContentInfoEntity", "com.eldanex.server.content.entity.ContentAssignment",
				"com.eldanex.server.content.entity.ContentStorageAttributes", "com.eldanex.server.export.entity.AssetContentTypeEntity",
				"com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigEntity" })
		{
			assertNotNull(entity, metadata.getEntityBinding(entity));
		}
		for (String query : new String[] { ASSET + "RETRIEVE_ASSETS_BY_ID_QUERY", CONTENT + "RETRIEVE_CONTENT_INFO_QUERY",
				CONTENT + "RETRIEVE_CONTENT_INFO_BY_ID_QUERY", CONTENT + "RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY",
				CONTENT + "RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY", CONTENT + "RETRIEVE_ENTITES_ASSIGNED_TO_CONTENT_QUERY",
				CONTENT + "RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY",
				"com.eldanex.server.export.entity.ExportListStorageManager.SEARCH_ASSET_CONTENT_TYPES",
				EMBEDDED + "RETRIEVE_EMBED_METADATA_MAPPINGS_QUERY", EMBEDDED + "RETRIEVE_EMBED_METADATA_MAPPINGS_BY_TAG_MODE_QUERY",
				EMBEDDED + "RETRIEVE_XMP_CUSTOM_MAPPINGS_QUERY", EMBEDDED + "RETRIEVE_IPTC_CUSTOM_MAPPINGS_QUERY",
				EMBEDDED + "RETRIEVE_EXIF_CUSTOM_MAPPINGS_QUERY" })
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		for (String query : new String[] { ASSET + "RETRIEVE_VIEWABLE_ASSETS_BY_ID_QUERY", ASSET + "GET_HIGHEST_VERSION_NUMBER_QUERY",
				CONTENT + "RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY" })
		{
			assertNotNull(query, metadata.getNamedNativeQueryDefinition(query));
		}
		// building the factory parses every named HQL query against the mappings
		SessionFactory factory = metadata.buildSessionFactory();
		factory.close();
	}

	/** Queries reach into the original id of an asset (asset.originalAssetId.teamsId, originalUoiId.teamsId). */
	@Test
	public void queriesCanNameTheTeamsIdOfTheOriginalId()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		SessionFactory factory = new MetadataSources(registry)
			.addResource("com/eldanex/server/asset/entity/Asset.hbm.xml")
			.addResource("com/weldero/server/job/entity/Job.hbm.xml")
			.buildMetadata().buildSessionFactory();
		try (Session session = factory.openSession())
		{
			// the restriction of AssetEntityStorageManager's all-versions-by-original-uoi retrieval
			CriteriaImpl criteria = (CriteriaImpl) session.createCriteria(com.eldanex.server.uoi.entity.UoiEntity.class)
				.add(Restrictions.in("asset.originalAssetId.teamsId", Collections.singletonList("A1")));
			String where = new CriteriaQueryTranslator((SessionFactoryImplementor) factory, criteria,
				criteria.getEntityOrClassName(), "this_").getWhereCondition();
			assertTrue(where, where.contains("LOGICAL_UOI_ID in"));
			// LinkMatrixStorageManager's HQL path, and the whole id compared to a bound identifier
			session.createQuery("select uoi.id from com.eldanex.server.uoi.entity.UoiEntity uoi where uoi.originalUoiId.teamsId = :id");
			session.createQuery("select uoi.id from com.eldanex.server.uoi.entity.UoiEntity uoi where uoi.originalUoiId = :id");
		}
		finally
		{
			factory.close();
		}
	}
}
