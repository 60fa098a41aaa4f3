/*
 * Builds Hibernate metadata from two mapping resources without any database connection. It checks
 * that each named query the storage manager looks up is registered under the manager's class-name
 * prefix. It then builds a session factory, which parses the queries, and asks the import
 * mime-type entity's persister for the property paths the criteria use. The metadata has to exist
 * before the factory, and the factory is closed in finally.
 */
package com.eldanex.server.transformer.entity;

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
 * The import transformer / mime type mapping fits its entity, the named queries TransformerMappingStorageManager
 * asks for parse against it and the transformer mappings, and the key properties its criteria sort and
 * filter by resolve (no database needed).
 */
public class TransformerExtrasMappingTest
{
	/**
	 * Named queries are registered under the storage manager's fully qualified class name plus a
	 * dot, so a bare query name is not found.
	 */
	private static final String PREFIX = "com.eldanex.server.transformer.entity.TransformerMappingStorageManager.";

	@Test
	public void importMimeTypeMappingAndQueriesFitTheEntities()
	{
		// Giving the dialect and turning off JDBC metadata defaults lets the registry build
		// without reaching a database.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		// Both resources go into one metadata, so the queries are parsed against the entities of
		// both files.
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/transformer/entity/Transformer.hbm.xml")
			.addResource("com/eldanex/server/transformer/entity/TransformerExtras.hbm.xml").buildMetadata();
		for (String query : new String[] { "GET_MAX_SEQUENCE_NUMBER", "RETRIEVE_TRANSFORMER_FOR_CONTENT_TYPE",
				"GET_MAX_SEQUENCE_NUMBER_IMPORT_MIME_TYPE_MAP", "GET_EXPORT_CONTENT_TYPE_MAPPING_BASED_ON_CONTENT_TYPE_IN_SEQUENCE_NUMBER_ASCENDING_ORDER",
				"GET_IMPORT_TRANSFORMER_MIME_TYPE_MAP_BASED_ON_MIME_TYPE_ORDER_BY_SEQUENCE_NO" })
		{
			// The query name is the assertion message, so a failure names the missing query.
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		// building the factory parses every named query
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			// The persister resolves dotted paths into the composite key, the same paths the
			// criteria sort and filter by.
			EntityPersister persister = ((SessionFactoryImplementor) factory).getMetamodel()
				.entityPersister(ImportTransformerMimeTypeConfigurationsEntity.class);
			for (String property : new String[] { "importTransformerMimeTypeConfigurationKey.transformerID",
					"importTransformerMimeTypeConfigurationKey.mimeType", "sequenceNumber" })
			{
				assertNotNull(property, persister.getPropertyType(property));
			}
		}
		finally
		{
			// Closing in finally releases the factory even when an assertion above fails.
			factory.close();
		}
	}
}
