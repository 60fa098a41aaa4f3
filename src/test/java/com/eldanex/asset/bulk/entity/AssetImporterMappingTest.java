/*
 * Builds a Hibernate SessionFactory from the asset importer mapping file alone. It then asks the
 * entity persister for properties that the storage manager's criteria order and filter by. No
 * database is opened; a property the mapping lacks makes the lookup fail, and so fails the test.
 */
package com.eldanex.asset.bulk.entity;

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
 * The asset importer mappings fit AssetImporterJobEntity and AssetImporterImportJobEntity, and the
 * properties AssetImporterJobsStorageManager's criteria order and filter by resolve (no database needed).
 */
public class AssetImporterMappingTest
{
	@Test
	public void assetImporterMappingsFitTheEntities()
	{
		// Turning off use_jdbc_metadata_defaults keeps Hibernate from connecting to read database
		// metadata at startup. The dialect is therefore named explicitly, since it cannot be
		// detected without a connection.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/asset/bulk/entity/AssetImporter.hbm.xml").buildMetadata();
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			EntityPersister persister = ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(AssetImporterJobEntity.class);
			assertNotNull(persister.getPropertyType("startTime"));
			assertNotNull(persister.getPropertyType("status"));
			assertNotNull(persister.getPropertyType("jobEntities"));
		}
		finally
		{
			// Closing in finally releases the factory even when an assertion fails.
			factory.close();
		}
	}
}
