/*
 * Builds one Hibernate session factory from four mapping resources before the tests run, shares it
 * between both tests and closes it after the last one. Building it needs no database connection.
 * Building it also makes Hibernate check the named queries, so a broken query fails the setup
 * before any test runs. The tests then look up each query name by its full key and check that the
 * external datasource entity exposes its settings attribute.
 */
package com.eldanex.server.metadata.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The metadata, rule, vocabulary and inherited metadata mappings load (their HQL is checked when the session factory is
 * built), hold every named query the storage managers ask for by name, and map the entities loaded by id.
 */
public class MetadataMappingTest {

	/**
	 * Query names below are built from these prefixes. MD and VF are a storage manager's fully
	 * qualified name plus a dot, while IMD is only a package prefix, so its names carry no class
	 * part.
	 */
	private static final String MD = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.";
	private static final String IMD = "com.eldanex.server.metadata.inherited.entity.";
	private static final String VF = "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.";

	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void buildSessionFactory() {
		Configuration c = new Configuration();
		// With JDBC metadata defaults turned off, Hibernate does not connect to read database
		// metadata, so the dialect must be named here instead of being detected.
		c.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect");
		c.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
		// Mapping resources are read from the test classpath by path, so a moved or renamed
		// mapping file fails the build here.
		c.addResource("com/eldanex/server/metadata/entity/Metadata.hbm.xml");
		c.addResource("com/eldanex/server/rulesengine/entity/Rule.hbm.xml");
		c.addResource("com/eldanex/server/vocabulary/entity/Vocabulary.hbm.xml");
		c.addResource("com/eldanex/server/metadata/inherited/entity/InheritedMetadata.hbm.xml");
		sessionFactory = c.buildSessionFactory();
	}

	@AfterClass
	public static void close() {
		// Guarded because a failed build leaves the field null, and JUnit still runs the
		// @AfterClass method after a failing @BeforeClass.
		if (sessionFactory != null) {
			sessionFactory.close();
		}
	}

	@Test
	public void everyNamedQueryTheCodeUsesIsDefined() {
		// getNamedQuery looks up HQL and native SQL named queries alike, so the list does not need
		// to separate the two kinds.
		String[] names = {
			MD + "FIELD_QUERY", MD + "ALL_SCALAR_FIELD_QUERY", MD + "ALL_TABULAR_FIELD_QUERY", MD + "TABLE_QUERY",
			MD + "CATEGORY_QUERY", MD + "CATEGORY_NO_FIELDS_QUERY", MD + "MODEL_QUERY", MD + "MODEL_NO_CATEGORIES_QUERY",
			MD + "CATEGORY_FIELD_MAP_QUERY", MD + "CATEGORY_FIELD_MAP_BY_ID_QUERY", MD + "MODEL_CATEGORY_MAP_QUERY",
			MD + "FIELD_EDIT_PERMISSIONS_QUERY", MD + "CATEGORY_EDIT_PERMISSIONS_QUERY", MD + "MODEL_EDIT_PERMISSIONS_QUERY",
			MD + "META_TABLE_EDIT_PERMISSIONS_QUERY", MD + "DOMAIN_EDIT_PERMISSIONS_QUERY", MD + "GET_ALLOWABLE_FIELD_IDS_QUERY",
			MD + "RESTRICTED_FIELD_QUERY", MD + "RESTRICTED_KEYWORD_FIELD_QUERY", MD + "CASCADING_FIELD_QUERY",
			MD + "MODEL_ID_INDEXED_FIELD_IDS", MD + "MODEL_TO_FIELD_IDS", MD + "METADATA_FIELDS_FOR_LOOKUP_TABLE",
			MD + "LOOKUP_DOMAIN_TABLE_USAGE", MD + "METADATA_TABLE_USAGE",
			"com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager.ALL_DOMAINS_QUERY",
			"com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.ALL_CASCADING_GROUP_NAMED_QUERY",
			"com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_BY_ID_QUERY",
			"com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_BY_NAME_QUERY",
			"com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY",
			"com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_TABLE_ELEMENTS_QUERY",
			"com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.RETRIEVE_CASCADING_TABLE_ELEMENTS_BY_DOMAIN_ID_QUERY",
			"com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager.RETRIEVE_ALL_TRIGGER_MAPPINGS",
			"com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager.RETRIEVE_TRIGGER_MAPPINGS_BY_FIELD_ID",
			"com.eldanex.server.metadata.admin.entity.MetadataLocaleStorageManager.RETRIEVE_LOCALES_QUERY",
			"com.eldanex.server.rulesengine.entity.RuleEntityStorageManager.RETRIEVE_BY_RULENAME_RULETYPE",
			"com.eldanex.server.rulesengine.entity.RuleEntityStorageManager.RETRIEVE_BY_RULETYPE",
			VF + "GET_ALL_FACETS", VF + "GET_CHILD_TERM_IDS", VF + "GET_PARENT_TERM_ID", VF + "GET_RELATED_TERM_IDS",
			VF + "GET_SYNONYM_TERMS", VF + "GET_SYNONYM_TERM", VF + "GET_SYNONYMS_BY_NAME", VF + "GET_TERMS_SAME_NAME",
			VF + "DELETE_RELATED_TERMS", VF + "DELETE_RELATED_PARENT_TERMS", VF + "DELETE_TERMS_HIERARCHIES",
			"com.eldanex.server.vocabulary.entity.VocabularyStorageManager.DELETE_TERMS",
			"com.eldanex.server.vocabulary.entity.TermEntityStorageManager.RETRIEVE_TERM_ASSIGNMENTS_QUERY",
			"com.eldanex.server.vocabulary.entity.TermEntityStorageManager.RETRIEVE_TERM_ASSIGNMENTS_FOR_DELETE_QUERY",
			"com.eldanex.server.vocabulary.entity.TermEntityStorageManager.RETRIEVE_TERMS_BY_ID_QUERY",
			IMD + "DELETE_VALUES", IMD + "DELETE_VALUES_CONTAINERS", IMD + "DELETE_FIELDS", IMD + "DELETE_FIELDS_FOR_TYPE",
			IMD + "DELETE_VALUES_FOR_CONTAINER", IMD + "GET_ASSSET_IDS_BY_INHERITED_FIELD_ID", IMD + "GET_FIELD_VALUES_BY_ASSET_ID_LIST",
			IMD + "GENERATE_IMD_STAGING_DATA", IMD + "GENERATE_STAGING_DATA_HIERARCHIAL", IMD + "GENERATE_STAGING_DATA_INDIVIDUAL",
			IMD + "GENERATE_IMD_STAGING_DATA_ASSETS", IMD + "GENERATE_STAGING_DATA_ASSETS", IMD + "GET_FIELDS_BY_FIELD_ID_LIST" };
		// A session is needed only for the lookups. Nothing is executed, so no database is
		// touched, and the finally block closes the session even when an assertion fails.
		Session session = sessionFactory.openSession();
		try {
			for (String name : names) {
				// The query name doubles as the assertion message, so a failure names the absent
				// query. An unknown name may also make getNamedQuery itself throw, which fails the
				// test just the same.
				assertNotNull(name, session.getNamedQuery(name));
			}
		} finally {
			session.close();
		}
	}

	@Test
	public void externalDatasourcesAreMappedWithTheirSettings() {
		// The JPA metamodel's entity call fails for an unmapped class, and getAttribute fails for
		// an unknown attribute name, so either gap surfaces as an exception here.
		assertNotNull(sessionFactory.getMetamodel().entity(ExtMetaDatasourceEntity.class).getAttribute("attributes"));
	}
}
