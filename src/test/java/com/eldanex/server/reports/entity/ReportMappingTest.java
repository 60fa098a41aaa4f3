/*
 * Builds metadata from the report mapping and checks by name that ReportStorageManager's HQL
 * queries and native SQL queries are registered as the right kind. It then builds a session
 * factory and resolves the criteria's component paths through the ReportEntity persister. Nothing
 * is executed, so no database is needed.
 */
package com.eldanex.server.reports.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.junit.Test;

/**
 * The report mappings fit ReportEntity and ReportTypeEntity: ReportStorageManager's named queries
 * (HQL and SQL) are there and parse, and the component paths its criteria name ("Report.reportName",
 * "Report.displayOrder") resolve (no database needed).
 */
public class ReportMappingTest
{
	/**
	 * Named queries are keyed by the storage manager's fully qualified name plus a dot and the
	 * query constant.
	 */
	private static final String PREFIX = "com.eldanex.server.reports.entity.ReportStorageManager.";

	@Test
	public void reportMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/reports/entity/Reports.hbm.xml").buildMetadata();
		for (String query : new String[] { "RETRIEVE_REPORTS", "RETRIEVE_REPORTS_BY_TYPE", "RETRIEVE_REPORT_TYPES" })
		{
			// getNamedQueryDefinition only looks among HQL queries, so a name registered as native
			// SQL comes back null here.
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		for (String query : new String[] { "RETRIEVE_REPORT_DATA", "UPDATE_REPORT_ORDER_BY_ID", "UPDATE_REPORT_STATUS_BY_REPORT_TYPE",
				"UPDATE_REPORT_CREATED_DATE_BY_REPORT_TYPE" })
		{
			// These names are looked up among native SQL queries only; the two lookups are
			// separate, so each name must be registered as the kind it is listed under.
			assertNotNull(query, metadata.getNamedNativeQueryDefinition(PREFIX + query));
		}
		// Building the factory runs Hibernate's check of the named queries, which is where a
		// broken HQL query fails.
		SessionFactory factory = metadata.buildSessionFactory();
		try
		{
			for (String property : new String[] { "Report.reportName", "Report.displayOrder" })
			{
				// The paths run through the Report component of ReportEntity; a path that does not
				// resolve fails here with the path as its message.
				assertNotNull(property, ((SessionFactoryImplementor) factory).getMetamodel().entityPersister(ReportEntity.class)
					.getPropertyType(property));
			}
		}
		finally
		{
			factory.close();
		}
	}
}
