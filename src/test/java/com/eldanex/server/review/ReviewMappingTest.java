/*
 * Each test builds boot metadata from one mapping resource through the build helper and checks
 * entity bindings and named query definitions by their full names. It then builds a session
 * factory and closes it at once. Building the factory makes Hibernate check the mapped classes and
 * named queries, so a mismatch fails the test even where no assertion names it. Nothing runs
 * against a database.
 */
package com.eldanex.server.review;

import static org.junit.Assert.assertNotNull;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The review area's Hibernate mappings fit the entity classes and hold the named queries the
 * storage managers ask for (no database needed).
 */
public class ReviewMappingTest
{
	/**
	 * Takes any number of classpath resources. The settings name the PostgreSQL dialect and turn
	 * off JDBC metadata defaults, so no connection is opened.
	 */
	private static Metadata build(String... resources)
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		MetadataSources sources = new MetadataSources(registry);
		for (String resource : resources)
		{
			sources.addResource(resource);
		}
		return sources.buildMetadata();
	}

	@Test
	public void notificationMappingsFitTheirEntities()
	{
		Metadata metadata = build("com/eldanex/server/notifications/entity/OtmmNotification.hbm.xml");
		assertNotNull(metadata.getEntityBinding("com.eldanex.server.notifications.entity.OtmmNotificationMessageEntity"));
		// UPDATE_ALL_EMAIL_NOTIFICATIONS is looked up as native SQL and
		// RETRIEVE_NOTIFICATION_TEMPLATE_BY_ID as HQL. The two kinds are looked up separately, so
		// using the wrong lookup returns null.
		assertNotNull(metadata.getNamedNativeQueryDefinition(
			"com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.UPDATE_ALL_EMAIL_NOTIFICATIONS"));
		assertNotNull(metadata.getNamedQueryDefinition(
			"com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_NOTIFICATION_TEMPLATE_BY_ID"));
		// Building the factory is what checks the mapping against the entity class; it is closed
		// right away because nothing else is needed from it.
		metadata.buildSessionFactory().close();
	}

	@Test
	public void hightailMappingFitsItsEntity()
	{
		Metadata metadata = build("com/eldanex/server/hightail/entity/HightailOauthTokens.hbm.xml");
		// Only the native token query is checked by name; the entity mapping itself is covered by
		// building the factory below.
		assertNotNull(metadata.getNamedNativeQueryDefinition("com.eldanex.server.hightail.entity.HightailStorageManager.RETRIEVE_TOKENS_BY_ID"));
		metadata.buildSessionFactory().close();
	}

	@Test
	public void reviewJobMappingFitsItsEntities()
	{
		Metadata metadata = build("com/eldanex/server/reviewjob/entity/ReviewJob.hbm.xml");
		assertNotNull(metadata.getEntityBinding("com.eldanex.server.reviewjob.entity.ReviewJobTaskEntity"));
		assertNotNull(metadata.getNamedNativeQueryDefinition(
			"com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.REVIEW_JOB_IS_JOB_MANAGER"));
		assertNotNull(metadata.getNamedQueryDefinition(
			"com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_USER_ROLE_LIST"));
		metadata.buildSessionFactory().close();
	}
}
