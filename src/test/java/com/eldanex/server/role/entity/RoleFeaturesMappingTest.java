/*
 * Builds a session factory from three mapping resources and checks each named query's declared
 * parameter names against what the storage managers bind. It then replays by hand how Hibernate
 * fills a FETS entity: the persister instantiates the entity with an identifier and afterwards
 * sets the property values. The test checks that the feature ends up with that identifier. No
 * query is executed, so no database is needed.
 */
package com.eldanex.server.role.entity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The role feature, user type and user directory mappings fit their entities: the named queries
 * FETStorageManager, FETRoleMappingStorageManager, UserTypeStorageManager and OtdsPartitionStorageManager ask for take the parameters
 * they bind, and a FETS row becomes a feature that keeps the row's id (no database needed).
 */
public class RoleFeaturesMappingTest
{
	@Test
	public void fetRowBecomesAFeatureWithItsIdAndTheQueriesFit()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		SessionFactory factory = new MetadataSources(registry).addResource("com/eldanex/server/role/entity/RoleFeatures.hbm.xml")
			.addResource("com/eldanex/server/usertype/entity/UserType.hbm.xml")
			.addResource("com/eldanex/server/user/entity/UserDirectory.hbm.xml").buildMetadata().buildSessionFactory();
		// The session serves the named query lookups and is also passed to instantiate as a
		// SharedSessionContractImplementor.
		Session session = factory.openSession();
		try
		{
			// Each row holds the query name first and then every named parameter it must declare;
			// a row with only a name expects a query without named parameters.
			String[][] named = { { "com.eldanex.server.role.entity.FETStorageManager.DELETE_ALL" },
					{ "com.eldanex.server.role.entity.FETRoleMappingStorageManager.DELETE_BY_ROLE", "id" },
					{ "com.eldanex.server.role.entity.FETRoleMappingStorageManager.DELETE_BY_FET", "id" },
					{ "com.eldanex.server.usertype.entity.UserTypeStorageManager.GET_ALL_USER_TYPE_BY_INSTALL_TYPE" },
					{ "com.eldanex.server.usertype.entity.UserTypeStorageManager.GET_USER_TYPE_FOR_ROLE_ID", "roleId" },
					{ "com.eldanex.server.user.entity.OtdsPartitionStorageManager.GET_PARTITION_DETAILS" } };
			for (String[] query : named)
			{
				// Comparing sets makes the match exact in both directions: a declared parameter
				// the storage manager never binds fails as surely as a missing one.
				assertEquals(query[0], new HashSet<String>(Arrays.asList(query).subList(1, query.length)),
					session.getNamedQuery(query[0]).getParameterMetadata().getNamedParameterNames());
			}

			// as Hibernate loads a row: the identifier first, then the feature's columns
			EntityPersister persister = factory.unwrap(SessionFactoryImplementor.class).getMetamodel()
				.entityPersister(FETEntity.class.getName());
			// The id is handed only to instantiate; the Feature put into the row below gets no id
			// of its own.
			FETEntity entity = (FETEntity) persister.instantiate(new TeamsIdentifier("ASSET.EDIT"), (SharedSessionContractImplementor) session);
			List<String> names = Arrays.asList(persister.getPropertyNames());
			// Slots other than feature stay null. The feature slot is found by name, so the test
			// does not depend on the persister's property order.
			Object[] row = new Object[names.size()];
			com.eldanex.role.Feature columns = new com.eldanex.role.Feature();
			columns.setAction("EDIT");
			columns.setCustomFET("N");
			row[names.indexOf("feature")] = columns;
			persister.setPropertyValues(entity, row);

			// The row's feature had no id, so this passes only if the entity carries the
			// identifier from instantiate onto the feature when the feature is set.
			assertEquals("ASSET.EDIT", entity.getFeature().getId().asString());
			assertEquals("EDIT", entity.getFeature().getAction());
		}
		finally
		{
			// The session is closed before its factory.
			session.close();
			factory.close();
		}
	}
}
