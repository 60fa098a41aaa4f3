/*
 * Builds Hibernate metadata from the keyframe and extras mapping files with a PostgreSQL dialect
 * and with JDBC metadata defaults turned off, so no database connection is needed. It checks that
 * the rollover entity is bound and that an HQL query over the text track entity, with a subquery
 * over keyframes, parses. Creating the query is enough to parse it; the query is never run.
 */
package com.eldanex.server.video.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The rollover and text track mappings fit their entities, and VideoKeyframeEntityStorageManager's
 * track query (which names the track table's columns) parses against them and the keyframe mapping
 * (no database needed).
 */
public class VideoExtrasMappingTest
{
	@Test
	public void rolloverAndTextTrackMappingsFitTheirQueries()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		// The keyframe mapping is loaded too because the subquery names VideoKeyframeEntity and
		// its assetId and msecTimecode properties.
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/video/entity/VideoKeyframes.hbm.xml")
			.addResource("com/eldanex/server/video/entity/VideoExtras.hbm.xml").buildMetadata();
		assertNotNull(metadata.getEntityBinding(VideoRolloverEntity.class.getName()));
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			Session session = factory.openSession();
			// The query mixes column names (uoi_id, start_msec, end_msec) with entity properties
			// in the subquery, and :msec and :uoi_id are each used more than once.
			session.createQuery("from com.eldanex.server.video.entity.VideoTextTrackEntity where uoi_id=:uoi_id "
					+ "and ( (start_msec <= :msec and end_msec >= :msec) or (start_msec > :msec and end_msec <= "
					+ "(select min(sub.msecTimecode) from com.eldanex.server.video.entity.VideoKeyframeEntity sub"
					+ " where sub.assetId = :uoi_id and sub.msecTimecode > :msec)))");
			session.close();
		}
		finally
		{
			// The factory is closed in finally, so it is not left open when a query fails to
			// parse.
			factory.close();
		}
	}
}
