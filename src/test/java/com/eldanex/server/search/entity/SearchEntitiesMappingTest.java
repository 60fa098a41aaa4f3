/*
 * Loads the search, search log and set mappings into Hibernate metadata without a database and
 * checks that the names the storage managers use are bound. Entity names are looked up with
 * getEntityBinding, HQL queries with getNamedQueryDefinition and SQL queries with
 * getNamedNativeQueryDefinition. Each assertion carries the looked-up name as its message, so a
 * failure names the missing entry. Only after all lookups pass is the session factory built and
 * closed, so a missing name is reported before any query parse error.
 */
package com.eldanex.server.search.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The saved search, facet, search log and set mappings fit their entity classes: every entity name the
 * storage managers save, get or delete under exists, and the named queries they ask for are there and
 * parse (no database needed).
 */
public class SearchEntitiesMappingTest
{
	/**
	 * Prefix for the query names; lookups use the concatenated string, e.g. SEARCH +
	 * "RETRIEVE_SEARCH", so the trailing dot is part of the key.
	 */
	private static final String SEARCH = "com.eldanex.server.search.entity.SearchEntityStorageManager.";
	private static final String OPERATOR = "com.eldanex.server.search.entity.SearchOperatorEntityStorageManager.";
	private static final String SCOPE = "com.eldanex.server.search.entity.SearchScopeEntityStorageManager.";
	private static final String SET = "com.eldanex.server.set.entity.SetStorageManager.";

	@Test
	public void searchEntityMappingsAndQueriesFitTheEntities()
	{
		// With JDBC metadata defaults turned off, Hibernate does not ask a connection for its
		// settings at startup, so the dialect has to be named here and no database is reached.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		// The three resources go into one Metadata, so the lookups below see the entity and query
		// names of all of them together.
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/search/entity/Search.hbm.xml")
			.addResource("com/eldanex/server/search/logging/entity/SearchLog.hbm.xml")
			.addResource("com/eldanex/server/set/entity/Set.hbm.xml")
			.buildMetadata();
		String pkg = "com.eldanex.server.search.entity.";
		// The list mixes class names built from pkg with plain names such as FIXED or
		// fulltextConditionListEntity; a plain name only resolves if some mapping declares it as
		// an entity name.
		for (String entity : new String[] { pkg + "SearchEntity", pkg + "UserGroupIdEntity", pkg + "SearchContainerFilterEntity",
				pkg + "SearchSortFieldEntity", pkg + "SearchFieldReferenceEntity", pkg + "SearchTableFieldReferenceEntity",
				pkg + "SearchVocabularyConditionEntity", pkg + "SearchOperatorEntity", pkg + "SearchScopeEntity",
				"FIXED", "FIXED_SCALAR_ENTITY", "FIXED_TABULAR_ENTITY", "FIXED_TABULAR_FIELD_ENTITY", "FIXED_METADATA_ENTITY",
				"USER", "USER_SCALAR_ENTITY", "USER_TABULAR_ENTITY", "USER_TABULAR_FIELD_ENTITY", "USER_METADATA_ENTITY",
				"USER_FULLTEXT_ENTITY", "fulltextConditionListEntity",
				pkg + "facet.FacetFieldRestrictionEntity", "FR_SIMPLE_ENTITY", "FR_NUMERIC_RANGE_ENTITY", "FR_NUMERIC_INTERVAL_ENTITY",
				"FR_DATE_RANGE_ENTITY", "FR_DATE_INTERVAL_ENTITY", "FR_CASCADING_ENTITY",
				pkg + "facet.FacetConfigurationEntity", pkg + "facet.FacetFieldEntity", "SIMPLE_FACET_ENTITY", "DATE_FACET_ENTITY",
				"DATE_INTERVAL_FIELD_ENTITY", "NUMERIC_FACET_ENTITY", "NUMERIC_INTERVAL_FIELD_ENTITY", "CASCADING_FACET_ENTITY",
				"com.eldanex.server.search.logging.entity.SearchLogEntryEntity",
				"com.eldanex.server.search.logging.entity.SearchConditionLogEntryEntity",
				"com.eldanex.server.search.logging.entity.SearchFulltextConditionLogEntryEntity",
				"com.eldanex.server.search.logging.entity.SearchScalarConditionLogEntryEntity",
				"com.eldanex.server.search.logging.entity.SearchMetadataConditionLogEntryEntity",
				"com.eldanex.server.search.logging.entity.SearchTabularFieldConditionLogEntryEntity",
				"com.eldanex.server.search.logging.entity.SearchSortFieldLogEntryEntity",
				"com.eldanex.server.set.entity.SetEntity" })
		{
			// getEntityBinding answers null for an unknown name, so assertNotNull fails with that
			// name as its message.
			assertNotNull(entity, metadata.getEntityBinding(entity));
		}
		for (String query : new String[] { "RETRIEVE_SEARCH", "RETRIEVE_PRIVATE_SEARCHES", "RETRIEVE_PUBLIC_SEARCHES", "RETRIEVE_ALL_SEARCHES",
				"RETRIEVE_SEARCHES_BY_IDS", "RETRIEVE_PRIVATE_SEARCHES_FILTERED", "RETRIEVE_PUBLIC_SEARCHES_FILTERED",
				"RETRIEVE_ALL_SEARCHES_FILTERED", "RETRIEVE_SEARCHES_BY_IDS_FILTERED", "RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME",
				"RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME", "RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME", "RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID",
				"RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID", "RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID", "RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD",
				"RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD", "RETRIEVE_SEARCH_CONFIGS_BY_FIELD", "RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN",
				"RETRIEVE_SEARCH_CONFIG_ADMIN", "RETRIEVE_USER_GROUP_IDS", "RETRIEVE_FULLTEXT_CONDITIONS", "RETRIEVE_VOCABULARY_CONDITIONS",
				"RETRIEVE_SORT_FIELDS", "RETRIEVE_CONTAINER_FILTER", "RETRIEVE_CANDIDATE_FIELDS", "RETRIEVE_CANDIDATE_FIELDS_FILTERED",
				"RETRIEVE_FIXED_CONDITIONS", "RETRIEVE_USER_CONDITIONS", "RETRIEVE_FACET_RESTRICTIONS", "RETRIEVE_FACET_CONFIG_BY_ID",
				"RETRIEVE_FACET_CONFIG_BY_NAME", "RETRIEVE_ALL_FACET_CONFIGS", "RETRIEVE_FACET_FIELDS_BY_CONFIG_ID",
				"RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED", "DELETE_FACET_FIELDS_BY_CONFIG_ID" })
		{
			// Only HQL named queries are found by this lookup; a SQL query under the same name
			// would give null here.
			assertNotNull(query, metadata.getNamedQueryDefinition(SEARCH + query));
		}
		for (String query : new String[] { "RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN", "RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED",
				"RETRIEVE_SEARCH_CONFIG_NONADMIN", "RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED" })
		{
			// The four non-admin search config queries are SQL, so they are looked up among the
			// native named queries.
			assertNotNull(query, metadata.getNamedNativeQueryDefinition(SEARCH + query));
		}
		// These names carry their own prefixes because they belong to the operator, scope and set
		// storage managers.
		for (String query : new String[] { OPERATOR + "RETRIEVE_OPERATORS_BY_DATATYPE_QUERY", OPERATOR + "RETRIEVE_OPERATORS_ALL_QUERY",
				SCOPE + "RETRIEVE_SCOPES_QUERY", SET + "RETRIEVE_PUBLIC_SET_BY_NAME", SET + "RETRIEVE_PRIVATE_SET_BY_NAME" })
		{
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		// building the factory parses every named HQL query against the mappings
		SessionFactory factory = metadata.buildSessionFactory();
		// The factory is closed right away; it is built only to force the query parse.
		factory.close();
	}
}
