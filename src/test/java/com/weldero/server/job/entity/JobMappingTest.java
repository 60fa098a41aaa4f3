/*
 * Builds the jobs Hibernate mapping without a database and checks that it binds eight job, task,
 * approval, comment and sub job entities. It also checks for one native query and three HQL
 * queries named for JobStorageManager and TaskStorageManager. It then compiles HQL over the
 * properties that those managers' statements use, so an unknown property throws during
 * translation. Nested finally blocks close the session and then the factory.
 */
package com.weldero.server.job.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The jobs area's Hibernate mapping fits the job, task and sub job entities, holds the named queries
 * JobStorageManager and TaskStorageManager ask for, and knows the property paths of their HQL (no database needed).
 */
public class JobMappingTest
{
	/**
	 * Package prefix shared by the entity names and by both storage managers' query names.
	 */
	private static final String PREFIX = "com.weldero.server.job.entity.";

	/**
	 * Reads only Job.hbm.xml. The fixed dialect and disabled JDBC metadata defaults mean no
	 * connection is opened.
	 */
	private static Metadata build()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		return new MetadataSources(registry).addResource("com/weldero/server/job/entity/Job.hbm.xml").buildMetadata();
	}

	@Test
	public void jobMappingFitsItsEntitiesAndNamedQueries()
	{
		Metadata metadata = build();
		for (String entity : new String[] { "JobEntity", "JobAssetsEntity", "TaskEntity", "TaskAssignedUserEntity", "TaskAssetEntity",
			"AssetApprovalEntity", "AssetReviewCommentEntity", "SubJobEntity" })
		{
			// Each entity name is PREFIX plus the simple name, so every entity must be mapped in
			// this package.
			assertNotNull(entity, metadata.getEntityBinding(PREFIX + entity));
		}
		// RETRIEVE_JOB_DATA_BY_JOB_IDS must be defined as native SQL; the other three must be HQL.
		assertNotNull(metadata.getNamedNativeQueryDefinition(PREFIX + "JobStorageManager.RETRIEVE_JOB_DATA_BY_JOB_IDS"));
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "JobStorageManager.RETRIEVE_JOBS_BY_JOB_INSTANCE_IDS"));
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "JobStorageManager.DELETE_JOB_ASSETS_BY_ASSET_IDS"));
		assertNotNull(metadata.getNamedQueryDefinition(PREFIX + "TaskStorageManager.DELETE_TASKS_BY_JOB_INSTANCE_IDS"));
		// Building the factory compiles the named HQL queries before any statement below is tried.
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try
		{
			Session session = sessionFactory.openSession();
			try
			{
				// property paths of the storage managers' HQL: an unknown one fails to translate
				session.createQuery("select t from TaskEntity t where t.jobId = :jobId and exists (select a.taskId from TaskAssignedUserEntity a"
					+ " where a.taskId = t.id and a.userId = :userId) and t.status = :status order by t.dueDate desc");
				// Checks that an aggregate with group by compiles over userId and the nested
				// taskAssignedUser.status path.
				session.createQuery("select t.userId, count(t.taskId) from TaskAssignedUserEntity t where t.userId in (:userIds)"
					+ " and t.taskAssignedUser.status = :status group by t.userId order by t.userId");
				// Approval filters use plain properties, but the ordering goes through
				// assetApproval.approvalDate.
				session.createQuery("from AssetApprovalEntity a where a.taskId = :taskId and a.assetId = :assetId and a.userId = :userId"
					+ " order by a.assetApproval.approvalDate desc");
				session.createQuery("from AssetReviewCommentEntity c where c.commentId = :commentId and c.assetReviewComment.taskId = :taskId"
					+ " and c.assetReviewComment.jobId = :jobId and c.assetReviewComment.userId = :userId order by c.assetReviewComment.commentDate");
				// Selecting two scalar columns checks that jobInstanceId and jobType are both
				// mapped on JobEntity.
				session.createQuery("select j.jobInstanceId, j.jobType from JobEntity j where j.jobId = :jobId");
				session.createQuery("from JobAssetsEntity a where a.jobId in (:jobIds) order by a.assetId");
				// Sub job status, host name and job instance id are all reached through the subJob
				// path.
				session.createQuery("select s.subJob.status, s.subJob.hostName from SubJobEntity s where s.subJob.jobInstanceId = :id");
				// This join lists both entities and matches them on jobId in the where clause, so
				// it needs no mapped association between them.
				session.createQuery("select j.jobInstanceId, a.assetId from JobEntity j, JobAssetsEntity a where a.jobId = j.jobId and a.assetId in (:assetIds)");
			}
			finally
			{
				// The session closes first, and the outer finally closes the factory even if a
				// statement fails.
				session.close();
			}
		}
		finally
		{
			sessionFactory.close();
		}
	}
}
