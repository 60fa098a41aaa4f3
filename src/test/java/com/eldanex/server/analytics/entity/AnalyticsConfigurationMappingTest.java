package com.eldanex.server.analytics.entity;

import static org.junit.Assert.assertEquals;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.mapping.PersistentClass;
import org.junit.Test;

/**
 * The analytics configuration mapping keys each setting by its name, the one field the tasks match
 * rows by, and builds (no database needed).
 */
public class AnalyticsConfigurationMappingTest
{
	@Test
	public void settingsAreKeyedByName()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/analytics/entity/AnalyticsConfiguration.hbm.xml").buildMetadata();
		PersistentClass binding = metadata.getEntityBinding(AnalyticsConfigurationDataEntity.class.getName());
		assertEquals("name", binding.getIdentifierProperty().getName());
		metadata.buildSessionFactory().close();
	}
}
