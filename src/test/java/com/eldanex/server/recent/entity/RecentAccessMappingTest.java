/*
 * Builds metadata from the recent access mapping and checks the entity binding. It then builds a
 * session factory and asks the entity persister for the type of each property path used by the
 * storage manager's criteria. Finally it compiles the HQL delete. Nothing is executed, so no
 * database is needed.
 */
package com.eldanex.server.recent.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Test;

/**
 * The recent access mapping fits RecentAccessObjectEntity: the criteria and the HQL delete that
 * RecentAccessObjectEntityStorageManager builds resolve their properties (no database needed).
 */
public class RecentAccessMappingTest
{
	@Test
	public void recentAccessMappingFitsTheStorageManagersQueries()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/recent/entity/RecentAccess.hbm.xml").buildMetadata();
		assertNotNull(metadata.getEntityBinding(RecentAccessObjectEntity.class.getName()));
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			Session session = factory.openSession();
			// the criteria of deleteOldestRecentAccessObject, getRecentAccessObjectsLength and
			// getRecentAccessObjectEntity name the key and the component's properties
			EntityPersister persister = ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(RecentAccessObjectEntity.class);
			// Dotted paths resolve through the recentAccessObject component. userId exists both on
			// the entity and inside the component, and both paths are checked.
			for (String property : new String[] { "id", "userId", "recentAccessObject.accessDate", "recentAccessObject.objectType",
					"recentAccessObject.userId" })
			{
				// An unresolvable path makes getPropertyType throw or return null; either way the
				// test fails with the path as its message.
				assertNotNull(property, persister.getPropertyType(property));
			}
			// HQL lets a bulk delete omit the from keyword; createQuery only parses the statement
			// and does not run it.
			session.createQuery("delete com.eldanex.server.recent.entity.RecentAccessObjectEntity entity where entity.id = :id");
			session.close();
		}
		finally
		{
			// Closing the factory in finally releases it even when an assertion above fails.
			factory.close();
		}
	}
}
