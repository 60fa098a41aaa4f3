/*
 * Builds Hibernate metadata from the collaboration mapping without a database. It checks that the
 * metadata binds seven collaboration entities, plus one named HQL query and one named native SQL
 * query under the storage manager's prefix. It then compiles HQL over the properties that the
 * storage managers' criteria refer to, so a renamed property in the mapping makes createQuery
 * throw. Nested finally blocks close the session and then the factory.
 */
package com.weldero.server.collaboration.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The collaboration mapping fits the tool, field mapping, token, workspace, workspace file, sync status and
 * credentials entities, holds the named queries of CollaborationStorageManager and knows the property
 * paths of its criteria (no database needed).
 */
public class CollaborationMappingTest {

	/**
	 * Prefix for both named queries; each is looked up as this prefix plus the constant.
	 */
	private static final String QUERY = "com.weldero.server.collaboration.entity.CollaborationStorageManager.";

	@Test
	public void collaborationMappingFitsItsEntitiesAndQueries() {
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		Metadata metadata = new MetadataSources(registry).addResource("com/weldero/server/collaboration/entity/Collaboration.hbm.xml")
				.buildMetadata();
		for (Class<?> entity : new Class<?>[] { ExternalCollaborationToolEntity.class, ExtCollToolMetaMappingEntity.class, OauthTokensEntity.class,
				WorkspaceEntity.class, WorkspaceFileEntity.class, WorkspaceSyncStatusEntity.class, CollaborationCredentialsEntity.class }) {
			assertNotNull(entity.getName(), metadata.getEntityBinding(entity.getName()));
		}
		// HQL and native queries are looked up separately, so moving a query from one kind to the
		// other fails one of these two checks.
		assertNotNull(metadata.getNamedQueryDefinition(QUERY + "RETRIEVE_COLLABORATION_METADATA"));
		assertNotNull(metadata.getNamedNativeQueryDefinition(QUERY + "RETRIEVE_ECS_JOB"));
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try {
			Session session = sessionFactory.openSession();
			try {
				// the property paths of the storage managers' criteria
				session.createQuery("from ExternalCollaborationToolEntity t where lower(t.externalCollaborationTool.name) = :name");
				// toolId, userId and workspaceId are plain properties here, while other statements
				// reach names through a nested path such as workspaceSyncStatus.syncType.
				session.createQuery("from OauthTokensEntity o where o.toolId = :toolId and o.userId = :userId");
				session.createQuery("from WorkspaceFileEntity f where f.workspaceId = :workspaceId");
				// HQL binds and before or, so this reads as (workspaceId and syncType) or jobId.
				// Only the names are checked here.
				session.createQuery("from WorkspaceSyncStatusEntity s where s.workspaceId = :workspaceId and s.workspaceSyncStatus.syncType = :type"
						+ " or s.workspaceSyncStatus.jobId = :jobId");
				// Ordering by a nested path also has to resolve, so credentials.credentialName
				// must exist in the mapping.
				session.createQuery("from CollaborationCredentialsEntity c order by c.credentials.credentialName");
			} finally {
				session.close();
			}
		} finally {
			sessionFactory.close();
		}
	}
}
