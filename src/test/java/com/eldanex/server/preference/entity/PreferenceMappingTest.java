/*
 * Builds Hibernate boot metadata from the preference mapping alone and checks that both entity
 * classes are bound. It then builds a session factory and has a session compile the HQL that the
 * storage managers use. No query is executed and JDBC metadata defaults are off, so the test runs
 * without a database.
 */
package com.eldanex.server.preference.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The older preference mappings (templates and users' personalisation sections) fit the entities, and the HQL that
 * UserPreferenceStorageManager and UserStorageManager run on them parses (no database needed).
 */
public class PreferenceMappingTest
{
	@Test
	public void preferenceMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/preference/entity/Preference.hbm.xml")
			.buildMetadata();
		// getEntityBinding returns null for a class the mapping does not declare, which is what
		// these assertions catch.
		assertNotNull(metadata.getEntityBinding(PreferenceTemplateEntity.class.getName()));
		assertNotNull(metadata.getEntityBinding(UserP13NEntity.class.getName()));
		SessionFactory factory = metadata.buildSessionFactory();
		// try-with-resources closes the session before the finally block closes the factory.
		try (Session session = factory.openSession())
		{
			// createQuery parses the HQL and resolves each entity and property name, throwing on
			// an unknown one. The named parameters stay unbound because nothing runs.
			session.createQuery("from com.eldanex.server.preference.entity.UserP13NEntity as userPref "
					+ "where userPref.userId = :userId and userPref.xmlSectionId = :sectionId");
			session.createQuery("from com.eldanex.server.preference.entity.PreferenceTemplateEntity as pref where pref.name = :name");
			session.createQuery("delete from com.eldanex.server.preference.entity.PreferenceTemplateEntity pte where pte.name = :name");
		}
		finally
		{
			factory.close();
		}
	}
}
