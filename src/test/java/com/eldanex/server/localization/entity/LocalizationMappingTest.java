/*
 * Loads only Localization.hbm.xml and checks that the two delete named queries exist. It then
 * builds a session factory, which parses them. Finally it asks the LocalizationFileEntity
 * persister for the type of each property path the storage manager's criteria and projections use.
 * getPropertyType throws for a path it cannot resolve, so a renamed or unmapped property fails the
 * test.
 */
package com.eldanex.server.localization.entity;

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
 * The localization mappings fit LocalizationFileEntity and GeneratedTemplateFileEntity: the delete
 * queries LocalizationStorageManager asks for parse, and the properties its criteria and projections
 * name resolve (no database needed).
 */
public class LocalizationMappingTest
{
	private static final String PREFIX = "com.eldanex.server.localization.entity.LocalizationStorageManager.";

	@Test
	public void localizationMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/localization/entity/Localization.hbm.xml").buildMetadata();
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "DELETE_LANGUAGE_PACK"));
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "DELETE_LOCALIZATION_FILE"));
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			EntityPersister persister = ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(LocalizationFileEntity.class);
			// Dotted names go through the localizationFile property of the entity, and the others
			// are top-level properties.
			for (String property : new String[] { "localeCode", "fileType", "custom", "localizationFile.fileName", "localizationFile.localeName",
					"localizationFile.enabled", "localizationFile.fileVersion", "localizationFile.updaterId", "localizationFile.updateDate" })
			{
				assertNotNull(property, persister.getPropertyType(property));
			}
		}
		finally
		{
			// Closing in finally releases the factory even when a property lookup throws.
			factory.close();
		}
	}
}
