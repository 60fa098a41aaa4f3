package com.weldero.server.mediaanalysis.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The media analysis mapping fits the queue and details entities, holds the named queries that
 * MediaAnalysisStorageManager asks for and knows the property paths of its HQL (no database needed).
 */
public class MediaAnalysisMappingTest {

	private static final String QUERY = "com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager.";

	@Test
	public void mediaAnalysisMappingFitsItsEntitiesAndQueries() {
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		Metadata metadata = new MetadataSources(registry).addResource("com/weldero/server/mediaanalysis/entity/MediaAnalysis.hbm.xml")
				.buildMetadata();
		assertNotNull(metadata.getEntityBinding(MediaAnalysisQueueEntity.class.getName()));
		assertNotNull(metadata.getEntityBinding(MediaAnalysisDetailsEntity.class.getName()));
		for (String name : new String[] { "RETRIEVE_MEDIA_ANALYSIS_QUEUE_ASSETS", "RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_JOB_ID",
				"RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_ASSET_IDS", "DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS" }) {
			assertNotNull(name, metadata.getNamedQueryDefinition(QUERY + name));
		}
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try {
			Session session = sessionFactory.openSession();
			try {
				// the storage manager's delete: the named query plus its where clause
				session.createQuery(session.getNamedQuery(QUERY + "DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS").getQueryString()
						+ " where ma.mediaAnalysisQueue.id in (:queueIds) and ma.mediaAnalysisQueue.status = :status");
				session.createQuery("select q.mediaAnalysisQueue.assetId, q from MediaAnalysisQueueEntity q where q.mediaAnalysisQueue.jobType in"
						+ " ('IMAGE_ANALYSIS','VIDEO_ANALYSIS') order by q.mediaAnalysisQueue.startTime desc, q.mediaAnalysisQueue.endTime");
			} finally {
				session.close();
			}
		} finally {
			sessionFactory.close();
		}
	}
}
