/*
 * Builds boot metadata from three mapping resources and looks up every expected entity binding and
 * named HQL query by its full name. It then builds a session factory and closes it. Bindings are
 * checked by class name and, for the two interval profile kinds, by the plain entity names
 * NUMERIC_PROFILE and DATE_PROFILE. Building the factory makes Hibernate check the named queries,
 * so a query that is registered but does not parse still fails the test. Nothing runs against a
 * database.
 */
package com.eldanex.server.search;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The managed directory, interval facet profile and search plug-in mappings fit their entity classes: the
 * entity names IntervalFacetProfileStorageManager saves profiles under exist, and the named queries the
 * storage managers ask for are there and parse (no database needed).
 */
public class SearchMappingTest
{
	/**
	 * Each prefix is a storage manager's fully qualified name plus a dot; the query constants are
	 * appended to it.
	 */
	private static final String DIRECTORY = "com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager.";
	private static final String PROFILE = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.";
	private static final String PLUGIN = "com.eldanex.server.search.entity.AssetIndexPluginEntityStorageManager.";

	@Test
	public void searchMappingsAndQueriesFitTheEntities()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/manageddirectory/entity/ManagedDirectory.hbm.xml")
			.addResource("com/eldanex/server/search/intervalprofile/entity/IntervalFacetProfile.hbm.xml")
			.addResource("com/eldanex/server/search/entity/SearchPlugins.hbm.xml")
			.buildMetadata();
		// NUMERIC_PROFILE and DATE_PROFILE are entity names rather than class names.
		// getEntityBinding takes the entity name, which defaults to the class name when a mapping
		// declares none, so one lookup covers both kinds.
		for (String entity : new String[] { "com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntity",
				"com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileEntity", "NUMERIC_PROFILE", "DATE_PROFILE",
				"com.eldanex.server.search.intervalprofile.entity.NumericIntervalEntity",
				"com.eldanex.server.search.intervalprofile.entity.DateIntervalEntity",
				"com.eldanex.server.search.intervalprofile.entity.RelativeDateBaseUnitEntity",
				"com.eldanex.server.search.intervalprofile.entity.RelativeDateAdjustmentUnitEntity",
				"com.eldanex.server.search.entity.AssetIndexPluginEntity", "com.eldanex.server.search.entity.AssetIndexPluginAttrEntity" })
		{
			// A missing binding comes back null, and the entity name becomes the failure message.
			assertNotNull(entity, metadata.getEntityBinding(entity));
		}
		String[] queries = { DIRECTORY + "RETRIEVE_MANAGED_DIRECTORY_BY_JOB_ID", DIRECTORY + "RETRIEVE_MANAGED_DIRECTORIES_BY_JOB_IDS",
				PROFILE + "RETRIEVE_ALL_INTERVAL_PROFILES", PROFILE + "RETRIEVE_DATE_INTERVAL_PROFILES", PROFILE + "RETRIEVE_NUMERIC_INTERVAL_PROFILES",
				PROFILE + "RETRIEVE_INTERVAL_PROFILE_BY_ID", PROFILE + "RETRIEVE_INTERVAL_PROFILE_BY_NAME",
				PROFILE + "RETRIEVE_DATE_INTERVALS_BY_PROFILE_ID", PROFILE + "RETRIEVE_NUMERIC_INTERVALS_BY_PROFILE_ID",
				PROFILE + "DELETE_DATE_INTERVALS_BY_PROFILE_ID", PROFILE + "DELETE_NUMERIC_INTERVALS_BY_PROFILE_ID",
				PROFILE + "RETRIEVE_ALL_BASE_UNITS", PROFILE + "RETRIEVE_ALL_ADJUSTMENT_UNITS",
				PLUGIN + "RETRIEVE_ASSET_INDEX_PLUGINS", PLUGIN + "RETRIEVE_ASSET_INDEX_PLUGIN_ATTRS" };
		// Only the HQL lookup is used, so each of these must be registered as an HQL query; a
		// native SQL query of the same name would not be found.
		for (String query : queries)
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		// Building the factory is what parses the named HQL queries; it is closed at once because
		// nothing else is needed from it.
		SessionFactory factory = metadata.buildSessionFactory();
		factory.close();
	}
}
