/*
 * Checks that the creative review Hibernate mapping and its queries fit the entity classes without
 * a database. The mapping file is loaded into metadata, and each named query
 * CreativeReviewStorageManager uses must be registered under its prefix. Building the session
 * factory then parses every named query. A session parses, but never runs, the handwritten HQL for
 * review search, task counting and review history, so an unknown entity or property fails at
 * createQuery.
 */
package com.eldanex.server.creativereview.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The creative review mappings fit the entity classes; the named queries CreativeReviewStorageManager
 * asks for and the HQL it builds itself (review search, task count, review history) parse against
 * them (no database needed).
 */
public class CreativeReviewMappingTest
{
	/**
	 * Named queries are registered under the storage manager's fully qualified class name followed
	 * by a dot.
	 */
	private static final String PREFIX = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.";

	@Test
	public void creativeReviewMappingsAndQueriesFitTheEntities()
	{
		// A fixed dialect, with JDBC metadata defaults switched off, lets Hibernate bootstrap
		// without connecting to any database.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		// Only this one mapping file is loaded, so every entity the queries name must be mapped in
		// it.
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/creativereview/entity/CreativeReview.hbm.xml").buildMetadata();
		for (String query : new String[] { "RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY", "RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY",
				"RETRIEVE_CREATIVE_REVIEW_ROLE_LIST", "RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST", "RETRIEVE_CREATIVE_REVIEW_TYPE_LIST",
				"RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST", "RETRIEVE_CREATIVE_REVIEW_USER", "RETRIEVE_CREATIVE_REVIEW_STATUS_LIST",
				"RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET", "RETRIEVE_CREATIVE_REVIEW_MODE_LIST", "RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL",
				"RETRIEVE_ALL_CREATIVE_REVIEW_LC_APPROVED_ASSETS", "RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL",
				"RETRIEVE_CREATIVE_REVIEW_NOTIFICATION_BY_ID", "RETRIEVE_CREATIVE_REVIEW_APPROVAL_LIST" })
		{
			// The query name is the assertion message, so a failure names the missing definition.
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		// A named query that does not parse makes this build throw, which fails the test.
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			// createQuery only parses and validates the HQL; nothing is executed, so no parameter
			// needs a bound value.
			Session session = factory.openSession();
			// retrieveReviews with the filters, the keyword and both sorts
			session.createQuery("select review.creativeReview.id, review.creativeReview.name "
					+ "from CreativeReviewEntity review, CreativeReviewUserEntity user where "
					+ " review.creativeReview.id = user.creativeReviewId and user.userId = :userId"
					+ " and review.creativeReview.type = :reviewType and review.creativeReview.startUserId = :startUserId"
					+ " and (( review.creativeReview.dueDate >= :startDueDate1 and review.creativeReview.dueDate < :endDueDate1 ) )"
					+ " and (user.completeDate is null or (user.completeDate is not null and user.dueDate < user.completeDate))"
					+ " and (upper(review.creativeReview.name) like :keyword or upper(review.creativeReview.folderName) like :keyword)"
					+ " and user.isAdmin = true and not review.creativeReview.status = 3 and user.roleId = :roleId"
					+ " and (user.statusId = 1001 or user.statusId = 1002) and review.creativeReview.isDeleted = false"
					+ " order by review.creativeReview.startedUser asc , user.statusId desc ");
			// isAllTasksCompleted
			session.createQuery("select count(*) from CreativeReviewUserEntity user, CreativeReviewEntity review  where"
					+ " review.creativeReview.id = user.creativeReviewId and user.creativeReviewId = :creativeReviewId"
					+ " and not user.userId = review.creativeReview.ownerUserId and (user.statusId = 1002 or user.statusId = 1001 )");
			// getAssetReviewHistory and getReviewAssetList sorted by the review's due date
			session.createQuery("select crasset.creativeReviewId, review.creativeReview.name from CreativeReviewEntity review, "
					+ "CreativeReviewAssetEntity crasset where crasset.assetId = :assetId and crasset.creativeReviewId = review.id "
					+ " and review.creativeReview.isDeleted = false order by review.creativeReview.dueDate desc ");
			// Same join as the history query, but it returns whole asset entities in ascending
			// due-date order.
			session.createQuery("select crasset from CreativeReviewAssetEntity crasset, CreativeReviewEntity cr"
					+ " where crasset.creativeReviewId = :reviewId and cr.id = crasset.creativeReviewId order by cr.creativeReview.dueDate asc ");
			session.close();
		}
		finally
		{
			// Closed in finally, so the factory is released even when a query fails to parse.
			factory.close();
		}
	}
}
