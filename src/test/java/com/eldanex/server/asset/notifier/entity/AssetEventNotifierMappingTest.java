package com.eldanex.server.asset.notifier.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The asset event notifier mappings fit their entities: the named queries AssetEventNotifierStorageManager
 * asks for and the HQL it writes itself (the notifier/asset rows of some assets) parse (no database needed).
 */
public class AssetEventNotifierMappingTest
{
	private static final String PREFIX = "com.eldanex.server.asset.notifier.entity.";

	@Test
	public void notifierMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/asset/notifier/entity/AssetEventNotifier.hbm.xml").buildMetadata();
		for (String query : new String[] { "GET_ALL_NOTIFIERS_QUERY", "GET_NOTIFIERS_BY_ID_QUERY", "DELETE_NOTIFIERS_ASSET_MAPPING_BY_ID_QUERY" })
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			Session session = factory.openSession();
			session.createQuery(" from com.eldanex.server.asset.notifier.entity.EventNotifierAssetsEntity where id.assetId in :assetIdList");
			session.close();
		}
		finally
		{
			factory.close();
		}
	}
}
