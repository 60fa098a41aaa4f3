/*
 * Builds the media analysis mapping without a database. It checks six entity bindings and nine
 * named HQL queries under two storage manager prefixes. The queue delete is tested by appending a
 * where clause on alias ma to the named query's text, so that named query must keep the alias ma.
 * A second HQL statement checks the queue's property paths. Nested finally blocks close the
 * session and then the factory.
 */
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
 * The media analysis mapping fits the queue, details, threshold, mapping tree and colour entities, holds
 * the named queries that the storage managers ask for and knows the property paths of their HQL (no
 * database needed).
 */
public class MediaAnalysisMappingTest {

	/**
	 * Prefix of MediaAnalysisStorageManager's named queries.
	 */
	private static final String QUERY = "com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager.";
	/**
	 * Package of the metadata mapping entities, which also prefixes
	 * MediaAnalysisMetadataStorageManager's query names.
	 */
	private static final String METADATA = "com.weldero.server.mediaanalysis.metadata.entity.";

	@Test
	public void mediaAnalysisMappingFitsItsEntitiesAndQueries() {
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		Metadata metadata = new MetadataSources(registry).addResource("com/weldero/server/mediaanalysis/entity/MediaAnalysis.hbm.xml")
				.buildMetadata();
		assertNotNull(metadata.getEntityBinding(MediaAnalysisQueueEntity.class.getName()));
		assertNotNull(metadata.getEntityBinding(MediaAnalysisDetailsEntity.class.getName()));
		// This entity is bound under a class outside the server entity package.
		assertNotNull(metadata.getEntityBinding("com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold"));
		assertNotNull(metadata.getEntityBinding(METADATA + "MediaAnalysisMetadataGroupEntity"));
		assertNotNull(metadata.getEntityBinding(METADATA + "MediaAnalysisMetadataMappingEntity"));
		// The colour entity also has to come from this mapping file, even though it lives in the
		// asset package.
		assertNotNull(metadata.getEntityBinding("com.weldero.server.asset.color.entity.AssetColorInfoEntity"));
		for (String name : new String[] { "RETRIEVE_MEDIA_ANALYSIS_QUEUE_ASSETS", "RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_JOB_ID",
				"RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_ASSET_IDS", "DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS", "RETRIEVE_ALL_MEDIA_ANALYSIS_CONFIDENCE_THRESHOLDS" }) {
			assertNotNull(name, metadata.getNamedQueryDefinition(QUERY + name));
		}
		for (String name : new String[] { "RETRIEVE_MEDIA_ANALYSIS_METADATA_MAPPINGS_QUERY", "UPDATE_MEDIA_ANALYSIS_METADATA_MAPPING_QUERY",
				"RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_QUERY", "RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_BY_TYPE_QUERY" }) {
			// Names are built from METADATA, the manager name and the constant, for example ending
			// in
			// MediaAnalysisMetadataStorageManager.RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_QUERY.
			assertNotNull(name, metadata.getNamedQueryDefinition(METADATA + "MediaAnalysisMetadataStorageManager." + name));
		}
		// Building the factory compiles all named HQL, including the delete that is reused below.
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try {
			Session session = sessionFactory.openSession();
			try {
				// the storage manager's delete: the named query plus its where clause
				session.createQuery(session.getNamedQuery(QUERY + "DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS").getQueryString()
						+ " where ma.mediaAnalysisQueue.id in (:queueIds) and ma.mediaAnalysisQueue.status = :status");
				// Selects a property and the entity together, with literal job types in the in
				// list and ordering by start time descending and then end time.
				session.createQuery("select q.mediaAnalysisQueue.assetId, q from MediaAnalysisQueueEntity q where q.mediaAnalysisQueue.jobType in"
						+ " ('IMAGE_ANALYSIS','VIDEO_ANALYSIS') order by q.mediaAnalysisQueue.startTime desc, q.mediaAnalysisQueue.endTime");
			} finally {
				// Closing here still lets the outer finally close the factory if a statement
				// fails.
				session.close();
			}
		} finally {
			// Runs whether or not the session could be opened.
			sessionFactory.close();
		}
	}
}
