/*
 * Checks with Hibernate alone, and no database, that Branding.hbm.xml fits the branding entity
 * classes. It looks up the named queries the branding storage managers use, builds the session
 * factory so that those queries are parsed, and resolves the property paths used on
 * BrandingEntity.
 */
package com.eldanex.server.branding.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Test;

/**
 * The branding mappings fit BrandConfigurationEntity, UserGroupBrandingEntity and BrandingEntity: the
 * named queries of both branding storage managers parse, and the properties that
 * BrandingStorageManager's criteria name resolve (no database needed).
 */
public class BrandingMappingTest
{
	/**
	 * Query names are the manager's class name, a dot, then the constant name; the default
	 * branding query carries the BrandingStorageManager name instead.
	 */
	private static final String PREFIX = "com.eldanex.server.branding.entity.BrandConfigurationStorageManager.";

	@Test
	public void brandingMappingsAndQueriesFitTheEntities()
	{
		// A fixed dialect with the JDBC metadata defaults switched off lets Hibernate start
		// without opening a connection.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/branding/entity/Branding.hbm.xml").buildMetadata();
		for (String query : new String[] { PREFIX + "RETRIEVE_ALL_BRANDING", PREFIX + "RETRIEVE_BRANDING_FOR_USER_GROUP",
				PREFIX + "DELETE_USER_GROUP_BRANDING_FOR_GROUP", PREFIX + "RETRIEVE_USER_GROUP_BRANDINGS_FOR_GROUPS",
				PREFIX + "RETRIEVE_BRANDINGS_FOR_USER_GROUPS", "com.eldanex.server.branding.bean.BrandingStorageManager.RETRIEVE_DEFAULT_BRANDING" })
		{
			// This checks only that each query is defined; the query text is parsed when the
			// factory is built.
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		// building the factory parses every named query
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			// Dotted paths are resolved through the mapped properties of BrandingEntity, so a
			// renamed or unmapped property fails here.
			EntityPersister persister = ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(BrandingEntity.class);
			for (String property : new String[] { "branding.brandingType", "branding.locale", "defaultBranding" })
			{
				assertNotNull(property, persister.getPropertyType(property));
			}
		}
		finally
		{
			// Closed in finally so the factory is released even when an assertion fails.
			factory.close();
		}
	}
}
