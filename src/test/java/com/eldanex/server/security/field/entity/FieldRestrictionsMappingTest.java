package com.eldanex.server.security.field.entity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.type.Type;
import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The field restriction mapping fits its entities: the Criteria paths and named queries of
 * FieldRestrictionStorageManager resolve with the parameters it binds (spelling included), and the
 * query for restriction ids returns them as TeamsNumberIdentifiers, as the manager hands them on
 * (no database needed).
 */
public class FieldRestrictionsMappingTest
{
	private static final String PREFIX = "com.eldanex.server.security.field.entity.FieldRestrictionStorageManager.";

	@Test
	public void queriesTakeTheManagersParametersAndIdsComeAsIdentifiers()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		SessionFactory factory = new MetadataSources(registry)
			.addResource("com/eldanex/server/security/field/entity/FieldRestrictions.hbm.xml").buildMetadata().buildSessionFactory();
		Session session = factory.openSession();
		try
		{
			session.createQuery("select distinct fr.fieldRestriction.name from " + FieldRestrictionEntity.class.getName()
					+ " fr where fr.id in (:ids) order by fr.fieldRestriction.name");
			String[][] named = { { "GET_RESTRICTION_FOR_USER_GROUPS_QUERY", "userGroupIds" },
					{ "GET_RESTRICTION_IDS_FOR_USER_GROUPS_QUERY", "userGroupIds" }, { "IS_ACTIVE_RESTRICTION_QUERY", "restirctionId" },
					{ "DELETE_RESTRICTION_FROM_USER_GROUP_QUERY", "userGroupId", "restirctionIds" } };
			for (String[] query : named)
			{
				assertEquals(query[0], new HashSet<String>(Arrays.asList(query).subList(1, query.length)),
					session.getNamedQuery(PREFIX + query[0]).getParameterMetadata().getNamedParameterNames());
			}
			Type[] returned = session.createQuery(session.getNamedQuery(PREFIX + "GET_RESTRICTION_IDS_FOR_USER_GROUPS_QUERY").getQueryString())
				.getReturnTypes();
			// the identifier type (TeamsIdentifierType reports the base class), not a bare Long
			assertEquals(TeamsIdentifier.class, returned[0].getReturnedClass());
		}
		finally
		{
			session.close();
			factory.close();
		}
	}
}
