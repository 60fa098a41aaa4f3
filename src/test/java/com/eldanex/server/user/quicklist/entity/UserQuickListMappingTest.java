package com.eldanex.server.user.quicklist.entity;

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
 * The quick list mapping fits UserQuickListStorageManager: its named queries take the parameters it
 * binds, and the list search it builds (owner or public lists of a module, in each sort order) resolves
 * and returns the list ids as TeamsIdentifiers with the names, as the manager reads them (no database
 * needed).
 */
public class UserQuickListMappingTest
{
	private static final String PREFIX = "com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager.";

	@Test
	public void namedQueriesAndTheListSearchFit()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		SessionFactory factory = new MetadataSources(registry)
			.addResource("com/eldanex/server/user/quicklist/entity/UserQuickList.hbm.xml").buildMetadata().buildSessionFactory();
		Session session = factory.openSession();
		try
		{
			String[][] named = { { "RETRIEVE_USER_QUICKLIST_USER", "quicklistId", "userId" }, { "RETRIEVE_USER_QUICKLIST_USERS", "listId" },
					{ "RETRIEVE_USER_QUICKLIST_BY_ID", "listId" }, { "RETRIEVE_USER_QUICKLIST_BY_OWNERID_AND_NAME", "userId", "name" } };
			for (String[] query : named)
			{
				assertEquals(query[0], new HashSet<String>(Arrays.asList(query).subList(1, query.length)),
					session.getNamedQuery(PREFIX + query[0]).getParameterMetadata().getNamedParameterNames());
			}
			for (String order : new String[] { "list.userQuickList.createDate", "lower(list.userQuickList.name)", "lower(list.userQuickList.ownerName)" })
			{
				Type[] returned = session.createQuery("select list.userQuickList.listId, list.userQuickList.name from UserQuickListEntity list where"
						+ " (list.userQuickList.ownerUserId = :userId  or list.userQuickList.isPublic = 'Y') and list.userQuickList.moduleId = :moduleId"
						+ " order by " + order + " desc ").getReturnTypes();
				assertEquals(TeamsIdentifier.class, returned[0].getReturnedClass());
				assertEquals(String.class, returned[1].getReturnedClass());
			}
		}
		finally
		{
			session.close();
			factory.close();
		}
	}
}
