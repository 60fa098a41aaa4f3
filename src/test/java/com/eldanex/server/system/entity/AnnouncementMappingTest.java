package com.eldanex.server.system.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The announcement mapping fits its entity and holds the queries SystemStorageManager asks for.
 */
public class AnnouncementMappingTest
{
	@Test
	public void announcementMappingFitsItsEntity()
	{
		Metadata metadata = new MetadataSources(new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build()).addResource("com/eldanex/server/system/entity/Announcements.hbm.xml").buildMetadata();
		assertNotNull(metadata.getEntityBinding(AnnouncementEntity.class.getName()));
		assertNotNull(metadata.getNamedQueryDefinition("com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_ANNOUNCEMENTS"));
		assertNotNull(metadata.getNamedNativeQueryDefinition("com.eldanex.server.system.entity.SystemStorageManager.DELETE_ANNOUNCEMENT"));
		metadata.buildSessionFactory().close();
	}
}
