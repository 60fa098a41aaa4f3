/*
 * Loads the activity Hibernate mapping with no database connection and checks that it binds the
 * five activity entities and the three lock-release named queries. It then builds a session
 * factory and compiles HQL over the property paths that the storage manager's criteria and
 * orderings use. createQuery translates each statement, so a wrong entity or property name makes
 * the test fail. Nested finally blocks close the session and then the factory.
 */
package com.weldero.server.activity.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The activity mapping fits the action, definition, form, placement and placement location entities,
 * holds the lock-releasing queries of ActivityStorageManager and knows the property paths of its
 * criteria (no database needed).
 */
public class ActivityMappingTest {

	private static final String QUERY = "com.weldero.server.activity.entity.ActivityStorageManager.";

	@Test
	public void activityMappingFitsItsEntitiesAndQueries() {
		// The dialect is fixed and JDBC metadata defaults are off, so neither the metadata nor the
		// session factory needs a live database.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		Metadata metadata = new MetadataSources(registry).addResource("com/weldero/server/activity/entity/Activity.hbm.xml").buildMetadata();
		for (Class<?> entity : new Class<?>[] { ActivityActionEntity.class, ActivityDefinitionEntity.class, ActivityFormEntity.class,
				ActivityPlacementEntity.class, ActivityPlacementLocationEntity.class }) {
			// The entity's class name is the assertion message, so a failure names the binding
			// that is absent.
			assertNotNull(entity.getName(), metadata.getEntityBinding(entity.getName()));
		}
		for (String name : new String[] { "RELEASE_ACTIVITES_LOCKS_ADMIN", "RELEASE_ACTIVITES_LOCKS_NON_ADMIN",
				"RELEASE_ACTIVITES_LOCKS_BY_ACTIVITIES_ID" }) {
			// Each full name is the storage manager's class name, a dot and the constant, and it
			// must match the name in the mapping file exactly.
			assertNotNull(name, metadata.getNamedQueryDefinition(QUERY + name));
		}
		SessionFactory sessionFactory = metadata.buildSessionFactory();
		try {
			Session session = sessionFactory.openSession();
			try {
				// the property paths of the storage manager's criteria and orders
				session.createQuery("from ActivityDefinitionEntity d where d.latestVersion = true and d.version = :version"
						+ " and d.activityDefinition.name like :name and d.activityDefinition.lockedBy like :owner"
						+ " and d.activityDefinition.activityDefinitionId in (:ids) and d.lockedByUserId = :userId and d.batchJobName = :job"
						+ " order by d.activityDefinition.published, d.activityDefinition.createTime, d.activityDefinition.lastUpdated");
				// These statements are only compiled, never run. Parameters stay unbound and no
				// rows are read.
				session.createQuery("from ActivityFormEntity f where f.activityForm.name = :name order by f.activityForm.lastUpdated desc");
				session.createQuery("from ActivityActionEntity a order by a.actionId");
				// This passes only if activityPlacementLocations is a mapped collection that can
				// be joined and its elements have a location property.
				session.createQuery("select p from ActivityPlacementEntity p join p.activityPlacementLocations l where l.location = :location");
			} finally {
				// The session closes before the factory, and the outer finally still closes the
				// factory when a statement fails to translate.
				session.close();
			}
		} finally {
			sessionFactory.close();
		}
	}
}
