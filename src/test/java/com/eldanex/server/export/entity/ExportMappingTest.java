/*
 * Builds Hibernate metadata from the content and export mapping files with a PostgreSQL dialect,
 * then checks that each of the seven export and asset usage entity classes has a binding and that
 * each of twelve named queries is defined. It then builds and closes a session factory, and that
 * build fails if any named query does not parse. No JDBC connection is configured and JDBC
 * metadata defaults are switched off, so the check runs without a database.
 */
package com.eldanex.server.export.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The export list, export URL and asset usage mappings fit the entity classes, and the named queries that
 * ExportListStorageManager, ExportURLStorageManager and AssetUsageDetailsEntityStorageManager ask for
 * are there and parse (no database needed).
 */
public class ExportMappingTest
{
	private static final String LIST = "com.eldanex.server.export.entity.ExportListStorageManager.";
	private static final String URL = "com.eldanex.server.export.entity.ExportURLStorageManager.";

	@Test
	public void exportListAndUrlMappingsAndQueriesFitTheEntities()
	{
		// With use_jdbc_metadata_defaults false, Hibernate does not connect to read defaults from
		// the driver, which is why the dialect has to be named explicitly here.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/content/entity/Content.hbm.xml")
			.addResource("com/eldanex/server/export/entity/Export.hbm.xml")
			.buildMetadata();
		for (Class<?> entity : new Class<?>[] { ExportListEntity.class, ExportListElementEntity.class,
				ExportListDefaultTransformerEntity.class, ExportURLEntity.class, ExportURLAssetsEntity.class,
				AssetUsageTypeEntity.class, AssetUsageDetailsEntity.class })
		{
			// Bindings are keyed by fully qualified class name, and that name is also the failure
			// message, so a missing mapping reports which class lacks one.
			assertNotNull(entity.getName(), metadata.getEntityBinding(entity.getName()));
		}
		for (String query : new String[] { ExportListStorageManager.GET_EXPORTLIST_BY_ID, ExportListStorageManager.GET_EXPORTLIST_BY_USER,
				ExportListStorageManager.GET_EXPORTLIST_PUBLIC_NAME, ExportListStorageManager.GET_EXPORTLIST_PRIVATE_NAME,
				ExportListStorageManager.GET_EXPORTLIST_ELEMENTS, ExportListStorageManager.GET_EXPORTLIST_TRANSFORMERS,
				ExportListStorageManager.DELETE_EXPORTLIST_ELEMENTS, ExportListStorageManager.DELETE_EXPORTLIST_TRANSFORMERS,
				ExportListStorageManager.GET_ASSET_CONTENT_TYPES, ExportURLStorageManager.GET_EXPORTURL,
				ExportURLStorageManager.GET_EXPORTURL_ASSETS, "com.eldanex.server.export.entity.AssetUsageTypeEntity.RETRIEVE_ALL_USAGE_TYPES" })
		{
			// The names are the storage managers' own constants, so a query renamed in the mapping
			// but not in the manager fails here, with the query name as the message.
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		// building the factory parses every named HQL query against the mappings
		SessionFactory factory = metadata.buildSessionFactory();
		factory.close();
	}
}
