package com.eldanex.server.asset.lifecycle.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The lifecycle mapping fits LifecycleEntity and holds the named query LifecycleStorageManager asks
 * for, under the name it gives it (no database needed).
 */
public class LifecycleMappingTest
{
	@Test
	public void lifecycleMappingAndQueryFitTheEntity()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/asset/lifecycle/entity/Lifecycle.hbm.xml").buildMetadata();
		assertNotNull(metadata.getNamedQueryDefinition(
			"com.eldanex.server.asset.lifecycle.entity.BrandConfigurationStorageManager.RETRIEVE_LIFECYCLE_ENTITIES_BY_ASSET_IDS"));
		// building the factory parses the named query
		metadata.buildSessionFactory().close();
	}
}
