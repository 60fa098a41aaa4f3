package com.eldanex.server.content.entity;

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
 * The mime type and file extension mappings fit their entities: the named queries ContentStorageManager
 * asks for parse, and the properties its mime type search criteria name resolve (no database needed).
 */
public class MimeTypeMappingTest
{
	private static final String PREFIX = "com.eldanex.server.content.entity.ContentStorageManager.";

	@Test
	public void mimeTypeMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/content/entity/MimeTypes.hbm.xml").buildMetadata();
		for (String query : new String[] { "FILE_EXT_QUERY", "MIME_TYPE_QUERY", "FILE_EXTENSIONS_FOR_MIMETYPE_QUERY",
				"FILE_EXT_LIST_FOR_MIMETYPE_QUERY", "LIST_MEDIA_MIMETYPE_QUERY", "MEDIA_MIMETYPE_BY_NAME_QUERY" })
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		// building the factory parses every named query
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			EntityPersister persister = ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(MimeMediaTypeEntity.class);
			assertNotNull(persister.getPropertyType("mimeType.mimeTypeName"));
			assertNotNull(persister.getPropertyType("mimeType.contentType"));
		}
		finally
		{
			factory.close();
		}
	}
}
