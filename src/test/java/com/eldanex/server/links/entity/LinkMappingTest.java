/*
 * Builds the links mapping once per class into static metadata and a session factory, which
 * closeFactory closes after both tests. The first test opens a session and compares the named
 * parameters of each user query with those of its _FOR_ADMIN twin. The second creates a LinkEntity
 * through the entity persister, identifier first and then properties, as Hibernate does when
 * loading a row. It checks that the wrapped Link and the identifier agree.
 */
package com.eldanex.server.links.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkTypeConstants;

/**
 * The link mappings fit LinkEntity and LinkTypeEntity, the named queries that LinkEntityStorageManager and
 * LinkTypeEntityStorageManager ask for are there and take the parameters those managers bind (a user's
 * query its :teamsUserId, an administrator's none), and a link read from a row carries the row's
 * identifier (no database needed).
 */
public class LinkMappingTest
{
	private static final String LINKS = "com.eldanex.server.links.entity.LinkEntityStorageManager.";
	private static final String TYPES = "com.eldanex.server.links.entity.LinkTypeEntityStorageManager.";

	private static Metadata metadata;
	private static SessionFactory factory;

	@BeforeClass
	public static void buildMapping()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		metadata = new MetadataSources(registry).addResource("com/eldanex/server/links/entity/Links.hbm.xml").buildMetadata();
		// building the factory checks the accessors of every mapped property and parses the HQL queries
		factory = metadata.buildSessionFactory();
	}

	@AfterClass
	public static void closeFactory()
	{
		factory.close();
	}

	/**
	 * Names come from the parsed query, so only named parameters that appear in the HQL are
	 * counted; positional ones are not in this set.
	 */
	private static Set<String> parameters(Session session, String query)
	{
		return session.getNamedQuery(query).getParameterMetadata().getNamedParameterNames();
	}

	@Test
	public void linkQueriesTakeTheParametersTheStorageManagersBind()
	{
		assertNotNull(metadata.getEntityBinding(LinkEntity.class.getName()));
		assertNotNull(metadata.getEntityBinding(LinkTypeEntity.class.getName()));
		assertNotNull(metadata.getNamedQueryDefinition(TYPES + "RETRIEVE_ALL_LINK_TYPES"));
		Session session = factory.openSession();
		try
		{
			// Each row lists a query name, then the parameters the storage manager binds besides
			// teamsUserId.
			String[][] queries = { { "RETRIEVE_LINKS_FROM_SRC", "sourceIdList" }, { "RETRIEVE_LINKS_FROM_SRC_W_TYPES", "sourceIdList", "linkTypeIdList" },
					{ "RETRIEVE_LINKS_FROM_DEST", "destIdList" }, { "RETRIEVE_LINKS_FROM_DEST_W_TYPES", "destIdList", "linkTypeIdList" },
					{ "RETRIEVE_LINKS_FROM_SOURCE_AND_DEST", "sourceId", "destId" } };
			for (String[] query : queries)
			{
				Set<String> user = parameters(session, LINKS + query[0]);
				Set<String> admin = parameters(session, LINKS + query[0] + "_FOR_ADMIN");
				// Starts at 1 to skip the query name in slot 0.
				for (int i = 1; i < query.length; i++)
				{
					assertTrue(query[0] + " " + query[i], user.contains(query[i]) && admin.contains(query[i]));
				}
				assertTrue(query[0], user.contains("teamsUserId"));
				assertFalse(query[0] + "_FOR_ADMIN", admin.contains("teamsUserId"));
				// query.length counts the name plus the listed parameters, which matches the user
				// query's teamsUserId plus those parameters. For the SRC_W_TYPES row, 3 means
				// exactly sourceIdList, linkTypeIdList and teamsUserId, so no extra parameter is
				// allowed.
				assertEquals(query[0], query.length, user.size());
			}
			// DELETE_LINK must take exactly three named parameters; their names are not checked.
			assertEquals(3, parameters(session, LINKS + "DELETE_LINK").size());
			assertTrue(parameters(session, TYPES + "DISTINCT_LINK_TYPES_FOR_SOURCES").contains("teamsUserId"));
			assertFalse(parameters(session, TYPES + "DISTINCT_LINK_TYPES_FOR_SOURCES_FOR_ADMIN").contains("teamsUserId"));
		}
		finally
		{
			session.close();
		}
	}

	@Test
	public void linkReadFromARowCarriesTheRowsIdentifier()
	{
		// The row key combines source p1, destination a2 and the subscribed link type.
		LinkIdentifier rowId = new LinkIdentifier(new TeamsIdentifier("p1"), new TeamsIdentifier("a2"), LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID);
		// read carries no source, destination or type, so the checks on the ids below pass only if
		// the entity puts the row's identifier into it.
		Link read = new Link();
		read.setSequence(3);
		Session session = factory.openSession();
		try
		{
			// as Hibernate loads a row: the identifier first, then the mapped properties
			EntityPersister persister = factory.unwrap(org.hibernate.engine.spi.SessionFactoryImplementor.class).getMetamodel().entityPersister(LinkEntity.class);
			// The identifier is given first, as on a real load, before any property value is set.
			LinkEntity entity = (LinkEntity) persister.instantiate(rowId, (SharedSessionContractImplementor) session);
			// The array holds one value, the Link, for the single non-identifier property the
			// mapping is expected to have.
			persister.setPropertyValues(entity, new Object[] { read });

			assertSame(read, entity.getLink());
			assertEquals("p1", entity.getLink().getLinkSourceId().asString());
			assertEquals(LinkTypeConstants.USER_SUBSCRIBED_LINK_TYPE_ID, entity.getLink().getLinkTypeId());
			// Reading the identifier back from the entity must give rowId again, so the key and
			// the wrapped Link agree in both directions.
			assertEquals(rowId, persister.getIdentifier(entity, (SharedSessionContractImplementor) session));
		}
		finally
		{
			session.close();
		}
	}
}
