/*
 * Checks with Hibernate, without a database, that Container.hbm.xml binds the container entity
 * classes and defines the named HQL and native SQL queries under the names their storage managers
 * use. It also checks that a filter with the expected parameter exists for each ChildFilter except
 * NONE. buildMetadata starts a new registry for each test; the first test checks presence and then
 * builds the session factory so the HQL is parsed, and the second reads filter definitions from
 * the metadata only.
 */
package com.eldanex.server.container.entity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.spi.FilterDefinition;
import org.junit.Test;

import com.eldanex.container.ContainerConstants.ChildFilter;

/**
 * The container mappings fit the entity classes, every named query that the container storage managers
 * ask for (apart from those that need the asset mapping) is there and parses, and every child filter that
 * ContainerConstants.ChildFilter enables is defined with its user id parameter (no database needed).
 */
public class ContainerMappingTest
{
	/**
	 * Query names are a storage manager's class name, a dot and the constant name; these three
	 * prefixes cover the managers with more than one query.
	 */
	private static final String CONTAINER = "com.eldanex.server.container.entity.ContainerStorageManager.";
	private static final String TYPE = "com.eldanex.server.container.entity.ContainerTypeStorageManager.";
	private static final String MATRIX = "com.eldanex.server.container.entity.LinkMatrixStorageManager.";

	private static Metadata buildMetadata()
	{
		// A fixed dialect with the JDBC metadata defaults off lets the metadata and factory be
		// built without a connection.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		// Only this resource is loaded, so every entity, query and filter checked below must
		// resolve within it.
		return new MetadataSources(registry).addResource("com/eldanex/server/container/entity/Container.hbm.xml").buildMetadata();
	}

	@Test
	public void containerMappingsAndQueriesFitTheEntities()
	{
		Metadata metadata = buildMetadata();
		for (Class<?> entity : new Class<?>[] { LinkMatrixEntity.class, ContainerTypeEntity.class, ContainmentLinkTypeEntity.class,
				ContainerTableEntity.class, ContainerPropertyTemplateExceptEntity.class, ContainerTypeUserGroupEntity.class,
				ContainerTypeCategoryMap.class })
		{
			// getEntityBinding gives null for an unmapped class, and the class name is the
			// assertion message.
			assertNotNull(entity.getName(), metadata.getEntityBinding(entity.getName()));
		}
		// HQL named queries; each name must match exactly as it is written here.
		String[] queries = { CONTAINER + "GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY",
				CONTAINER + "GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY",
				CONTAINER + "UPDATE_CONTAINER_DEAFULT_PROPERTY_TEMPLATE", CONTAINER + "GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY",
				CONTAINER + "GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY", TYPE + "IS_CONTAINER_LINK_EXISTED_FOR_TYPES",
				TYPE + "VALIDATE_CONTAINER_TYPE_FOR_USER", TYPE + "GET_CONTAINER_TYPES_FOR_USER", TYPE + "GET_USER_GROUPS_FOR_CONTAINER_TYPE",
				TYPE + "DELETE_USER_GROUPS_FOR_CONTAINER_TYPE", "com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager.DELETE_LINKS",
				MATRIX + "RETRIEVE_NEW_PLACEMENT_QUERY", MATRIX + "RETRIEVE_CONTAINERS_BY_CHILD_QUERY", MATRIX + "DELETE_ASSET_LINKS",
				MATRIX + "DELETE_ALL_ASSET_LINKS", MATRIX + "DETACH_ASSET", MATRIX + "DETACH_ASSET_FROM_ROOT", MATRIX + "DELETE_PARENTS",
				MATRIX + "RETRIEVE_ALL_PARENTS_QUERY", MATRIX + "GET_DESCENDANT_IDS_FOR_CONTAINER", MATRIX + "GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER",
				MATRIX + "GET_DELETE_SUBTREE_STRUCTURE", MATRIX + "GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT", MATRIX + "GET_ALL_DESCENDANTS",
				MATRIX + "GET_ALL_DESCENDANTS_ORDER_BY_LEVEL", MATRIX + "GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL",
				MATRIX + "GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT", MATRIX + "GET_DESCENDANT_COUNT", MATRIX + "GET_DESCENDANT_COUNT_GROUPBY",
				MATRIX + "DELETE_CHILDS_ASSETS" };
		for (String query : queries)
		{
			// getNamedQueryDefinition finds only HQL queries, so the native ones are looked up in
			// the next loop.
			assertNotNull(query, metadata.getNamedQueryDefinition(query));
		}
		// Native SQL queries are looked up with getNamedNativeQueryDefinition, and Hibernate does
		// not parse their SQL, so only their presence is checked.
		String[] sqlQueries = { MATRIX + "GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER", MATRIX + "GET_ALL_DESCENDANTS_NOT_MARKED_DELETED",
				MATRIX + "GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED", MATRIX + "ALT_GET_IMMEDIATE_DESCENDANT_COUNT",
				MATRIX + "ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT", MATRIX + "EXISTS_DESCENDANT_ROOT", MATRIX + "EXISTS_DESCENDANT_FOLDER" };
		for (String query : sqlQueries)
		{
			assertNotNull(query, metadata.getNamedNativeQueryDefinition(query));
		}
		// building the factory parses every named HQL query against the mappings
		SessionFactory factory = metadata.buildSessionFactory();
		// Nothing is used from the factory; building it without an exception is the check.
		factory.close();
	}

	@Test
	public void everyChildFilterIsDefinedWithTheUserIdParameter()
	{
		Metadata metadata = buildMetadata();
		for (ChildFilter filter : ChildFilter.values())
		{
			// NONE is skipped; every other constant must name a filter that is defined.
			if (filter == ChildFilter.NONE)
				continue;
			FilterDefinition definition = metadata.getFilterDefinition(filter.getFilterName());
			assertNotNull(filter.getFilterName(), definition);
			// The filter must declare the parameter name that the enum constant gives.
			assertTrue(filter.getFilterName(), definition.getParameterNames().contains(filter.getParamName()));
		}
	}
}
