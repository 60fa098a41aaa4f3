package com.eldanex.server.export.youtube.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The YouTube credentials mapping fits its entity and the named queries YouTubeConfigurationStorageManager
 * asks for parse against it and the transformer mappings (no database needed).
 */
public class YouTubeMappingTest
{
	private static final String PREFIX = "com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager.";

	@Test
	public void youTubeMappingAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/transformer/entity/Transformer.hbm.xml")
			.addResource("com/eldanex/server/export/youtube/entity/YouTube.hbm.xml").buildMetadata();
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "RETRIEVE_YOUTUBE_ENTITY"));
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "RETRIEVE_UNMAPPED_TRANSFORMER_LIST"));
		// building the factory parses the named queries
		metadata.buildSessionFactory().close();
	}
}
