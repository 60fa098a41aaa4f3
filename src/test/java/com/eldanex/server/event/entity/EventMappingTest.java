package com.eldanex.server.event.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The event mappings fit the entity classes, and the named queries EventStorageManager asks for
 * (including the audit queries it extends) parse against them (no database needed).
 */
public class EventMappingTest
{
	private static final String PREFIX = "com.eldanex.server.event.entity.EventStorageManager.";

	@Test
	public void eventMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry).addResource("com/eldanex/server/event/entity/Events.hbm.xml").buildMetadata();
		assertNotNull(metadata.getEntityBinding(WorkflowEventEntity.class.getName()));
		assertNotNull(metadata.getEntityBinding(EventConfigurationEntity.class.getName()));
		for (String query : new String[] { "RETRIEVE_EVENT_CONFIGURATIONS", "RETRIEVE_EVENT_CONFIGURATIONS_BY_ASSETTYPE",
				"RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID", "RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID_DESC", "RETRIEVE_WORKFLOW_EVENTS_BY_EVENT_ID",
				"RETRIEVE_AUDIT_EVENTS_LIST_BY_OBJ", "RETRIEVE_TOTAL_NUMBER_AUDIT_EVENTS_LIST_BY_OBJ" })
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		// building the factory parses every named query; the audit query must also take the
		// filters and the sort that EventStorageManager appends
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			String audit = metadata.getNamedQueryDefinition(PREFIX + "RETRIEVE_AUDIT_EVENTS_LIST_BY_OBJ").getQueryString();
			factory.openSession().createQuery(audit + " and wf.workflowEvent.userId = :userId "
					+ " and wf.workflowEvent.time between :startDate and :endDate  order by usernameused ASC");
		}
		finally
		{
			factory.close();
		}
	}
}
