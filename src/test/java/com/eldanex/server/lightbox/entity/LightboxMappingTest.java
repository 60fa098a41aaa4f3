package com.eldanex.server.lightbox.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The lightbox mappings fit LightboxEntity and LightboxElementEntity, and the named queries
 * LightboxStorageManager asks for parse against them (no database needed).
 */
public class LightboxMappingTest
{
	private static final String PREFIX = "com.eldanex.server.lightbox.entity.LightboxStorageManager.";

	@Test
	public void lightboxMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/lightbox/entity/Lightbox.hbm.xml").buildMetadata();
		for (String query : new String[] { "RETRIEVE_LIGHTBOX_BY_NAME", "RETRIEVE_LIGHTBOX_BY_USER_ID", "RETRIEVE_LIGHTBOX_BY_LBOX_ID",
				"GET_LIGHTBOX_ELEMENTS" })
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		// building the factory parses every named query
		SessionFactory factory = metadata.buildSessionFactory();
		factory.close();
	}
}
