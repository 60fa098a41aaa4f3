/*
 * Loads the collection mapping with no database and checks that it binds seven collection and
 * access entities. It also checks that it holds ten named HQL queries and eleven named native SQL
 * queries under the prefixes of the two storage managers. A session factory is then built and HQL
 * over the criteria's property paths is compiled, so a missing or renamed property fails at
 * createQuery. Nested finally blocks close the session and then the factory.
 */
package com.weldero.server.collection.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

import com.weldero.server.collection.entity.security.AccessTypeEntity;
import com.weldero.server.collection.entity.security.CollectionAccessControlDescriptorEntity;
import com.weldero.server.collection.entity.security.CollectionShareAccessInfoEntity;

/**
 * The collection mapping fits the collection, asset, rating, promotion, share, access type and access
 * descriptor entities, holds the named HQL and SQL queries of CollectionStorageManager and
 * CollectionAccessStorageManager and knows the property paths of their criteria and of the HQL that
 * the storage manager builds (no database needed).
 */
public class CollectionMappingTest {

	/**
	 * Prefix for the HQL and native queries of CollectionStorageManager.
	 */
	private static final String QUERY = "com.weldero.server.collection.entity.CollectionStorageManager.";
	/**
	 * Prefix for the access descriptor queries, which sit under the security package.
	 */
	private static final String ACCESS = "com.weldero.server.collection.entity.security.CollectionAccessStorageManager.";

	@Test
	public void collectionMappingFitsItsEntitiesAndQueries() {
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		// The same no-database settings as the other mapping checks: a fixed PostgreSQL dialect
		// and no JDBC metadata lookups.
		Metadata metadata = new MetadataSources(registry).addResource("com/weldero/server/collection/entity/Collection.hbm.xml").buildMetadata();
		for (Class<?> entity : new Class<?>[] { CollectionEntity.class, CollectionAssetEntity.class, CollectionUserRatingEntity.class,
				CollectionPromotionEntity.class, CollectionShareAccessInfoEntity.class, AccessTypeEntity.class,
				CollectionAccessControlDescriptorEntity.class }) {
			assertNotNull(entity.getName(), metadata.getEntityBinding(entity.getName()));
		}
		// Each entry is a full name. One of them is written out under the security package instead
		// of being built from QUERY, and the mapping must define it under exactly that name.
		for (String name : new String[] { QUERY + "DELETE_COLLECTION_USER_RATING_BY_COLLECTION_ID", QUERY + "DELETE_COLLECTION_USER_RATING_BY_USERID",
				"com.weldero.server.collection.entity.security.CollectionStorageManager.DELETE_COLLECTION_SHARE_ACCESS_INFO_BY_COLLECTION_ID",
				QUERY + "UPDATE_COLLECTION_NAME", QUERY + "DELETE_COLLECTION_PROMOTIONS_BY_COLLECTION_ID", QUERY + "DELETE_COLLECTION_PROMOTED_USER_GROUPS",
				QUERY + "GET_COLLECTIONS_FOR_GIVEN_ASSETS", QUERY + "VALIDATE_ASSETS_IN_COLLECTION", ACCESS + "RETRIEVE_ACD_FOR_IDS",
				ACCESS + "RETRIEVE_ACD_FOR_IDS_FOR_ADMIN" }) {
			// The name is the assertion message, so a failure says which query is absent.
			assertNotNull(name, metadata.getNamedQueryDefinition(name));
		}
		// These are checked only among native SQL queries, so an HQL query with the same name
		// would not pass.
		for (String name : new String[] { "UPDATE_RATING_INFO", "UPDATE_FOLLOW_LATEST_COLLECTIONS_ASSET_ID", "RETRIEVE_FOLLOW_LATEST_COLLECTIONS_BY_ASSET_ID",
				"GET_ALL_USER_COLLECTIONS", "GET_ALL_USER_COLLECTIONS_ADMINS", "GET_ASSET_COLLECTIONS", "GET_ASSET_COLLECTIONS_ADMINS",
				"GET_ASSET_COLLECTIONS_INDEXER", "GET_ALL_COLLECTIONS_PROMOTED_FOR_USER", "GET_COLLECTIONS_FOR_GIVEN_ASSETS_COLLECTION_IDS",
				"GET_COLLECTIONS_FOR_GIVEN_SECURITY_POLICY" }) {
			// Each name is joined to the CollectionStorageManager prefix before the lookup.
			assertNotNull(name, metadata.getNamedNativeQueryDefinition(QUERY + name));
		}
		// Building the factory compiles the named HQL queries, and the statements below then go
		// through the same translator.
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try {
			Session session = sessionFactory.openSession();
			try {
				// the property paths of the storage managers' criteria
				session.createQuery("from CollectionEntity c where c.id in (:ids)");
				// Rating lookups reach collectionId and userId through collectionUserRating, so
				// both must sit on that nested part of the mapping.
				session.createQuery("from CollectionUserRatingEntity r where r.collectionUserRating.collectionId = :collectionId"
						+ " and r.collectionUserRating.userId = :userId");
				session.createQuery("from CollectionShareAccessInfoEntity s where s.collectionShareAccessInfo.collectionId = :collectionId");
				session.createQuery("from CollectionPromotionEntity p where p.collectionId = :collectionId");
				// Shows only that AccessTypeEntity can be queried by its entity name.
				session.createQuery("from AccessTypeEntity a");
			} finally {
				session.close();
			}
		} finally {
			sessionFactory.close();
		}
	}
}
