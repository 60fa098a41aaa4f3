/*
 * Loads five hbm.xml mapping resources into Hibernate metadata without a database and checks that
 * each expected entity and named query is bound. It then builds a session factory and compiles HQL
 * using the property paths the storage managers rely on. A wrong class name, query name or
 * property path makes one of these steps throw or one of the assertions fail.
 */
package com.weldero.server;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The smaller weldero mappings (deep zoom, video insights, Shutterstock tokens, watermark templates,
 * clustered node info) fit their entities, hold the named queries their storage managers ask for and
 * know the property paths of the storage managers' criteria (no database needed).
 */
public class WelderoOtherMappingTest {

	/**
	 * Classpath resource paths, one mapping file each, all loaded into a single metadata set.
	 */
	private static final String[] RESOURCES = { "com/weldero/server/deepzoom/entity/DeepZoom.hbm.xml",
			"com/weldero/server/mediaanalysis/entity/VideoInsights.hbm.xml", "com/weldero/server/shutterstock/entity/Shutterstock.hbm.xml",
			"com/weldero/server/watermark/template/entity/WatermarkTemplate.hbm.xml",
			"com/weldero/mediamanager/operationaltasks/entity/ServerInfo.hbm.xml" };

	@Test
	public void otherWelderoMappingsFitTheirEntitiesAndQueries() {
		// A fixed dialect and use_jdbc_metadata_defaults set to false let Hibernate build without
		// opening a JDBC connection to read database metadata.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		MetadataSources sources = new MetadataSources(registry);
		for (String resource : RESOURCES) {
			sources.addResource(resource);
		}
		Metadata metadata = sources.buildMetadata();
		for (String entity : new String[] { "com.weldero.server.deepzoom.entity.DeepZoomInfoEntity",
				"com.weldero.server.mediaanalysis.entity.VideoFaceInfoEntity", "com.weldero.server.mediaanalysis.entity.VideoBrandInfoEntity",
				"com.weldero.server.mediaanalysis.entity.VideoSentimentsEntity", "com.weldero.server.mediaanalysis.entity.VideoKeywordsEntity",
				"com.weldero.server.mediaanalysis.entity.VideoLabelsEntity", "com.weldero.server.mediaanalysis.entity.VideoSpeechTextEntity",
				"com.weldero.server.shutterstock.entity.ShutterstockOauthTokensEntity",
				"com.weldero.server.watermark.template.entity.WatermarkTemplateEntity",
				"com.weldero.mediamanager.operationaltasks.entity.ServerInfoEntity" }) {
			// getEntityBinding takes the fully qualified class name and returns null for an entity
			// that no loaded mapping declares.
			assertNotNull(entity, metadata.getEntityBinding(entity));
		}
		for (String query : new String[] { "com.weldero.server.shutterstock.entity.ShutterstockStorageManager.RETRIEVE_TOKENS_BY_ID",
				"com.weldero.server.watermark.entity.RETRIEVE_ALL_WATERMARK_TEMPLATES",
				"com.weldero.server.watermark.entity.WatermarkStorageManager.RETRIEVE_WATERMARK_TEMPLATES_BY_NAME",
				"com.weldero.server.watermark.entity.WatermarkStorageManager.DELETE_WATERMARK_TEMPLATE_BY_ID",
				"com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager.RETRIEVE_ALL_SERVERINFO",
				"com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager.RETRIEVE_SERVERINFO_BY_ID" }) {
			// Named queries are looked up by the full name given in the mapping; null means no
			// loaded mapping defines it.
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		// The session factory is needed to compile HQL. It and the session are closed in finally
		// blocks so a failed query does not leave them open.
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try {
			Session session = sessionFactory.openSession();
			try {
				// the property paths of DeepZoomStorageManager's and MediaAnalysisStorageManager's criteria
				session.createQuery("from DeepZoomInfoEntity d where d.assetId in (:ids) or d.lastAccessedDate < :date");
				// createQuery parses and checks the HQL against the mappings without running it,
				// so the parameters stay unbound and no database is touched.
				session.createQuery("from VideoFaceInfoEntity f where f.assetId = :assetId or f.thumbnailObjectId = :speakerId");
				session.createQuery("from VideoSpeechTextEntity s where s.assetId = :assetId and s.text like :text order by s.startTime");
				// The four remaining video entities are only checked for an assetId property.
				for (String entity : new String[] { "VideoBrandInfoEntity", "VideoSentimentsEntity", "VideoKeywordsEntity", "VideoLabelsEntity" }) {
					session.createQuery("from " + entity + " e where e.assetId = :assetId");
				}
			} finally {
				session.close();
			}
		} finally {
			sessionFactory.close();
		}
	}
}
