/*
 * Loads the role, user preference template, user, security, permissions and user group mappings
 * into one factory, because the HQL checked here joins entities from several of them. Each
 * createQuery compiles a query shaped like those the storage managers build and throws if a path
 * does not resolve. Named queries are compared by their parameter-name sets. Last, the
 * UserGroupViewEntity persister is driven as a load drives it, instantiate with the id, then
 * setPropertyValues with a row, and the wrapped UserGroup is read back.
 */
package com.eldanex.server.security.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import com.eldanex.security.UserGroup;

/**
 * The user group mappings fit the entities: the HQL the storage managers build on user groups, members,
 * hierarchy rows, candidates and policy assets resolves, the named queries they ask for take the
 * parameters they bind, and a USER_GROUPS_VIEW row becomes the wrapped user group with its parent,
 * path and whether it has children (no database needed).
 */
public class UserGroupsMappingTest
{
	/**
	 * Package prefix for entity names and for named queries that sit under manager names in this
	 * package.
	 */
	private static final String PKG = "com.eldanex.server.security.entity.";

	@Test
	public void viewRowBecomesTheUserGroupAndTheQueriesFit()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		MetadataSources sources = new MetadataSources(registry);
		// Paths are relative to com/eldanex/server/ and get that prefix in the loop below.
		for (String resource : new String[] { "role/entity/Role.hbm.xml", "user/preference/entity/UserPreferenceTemplate.hbm.xml",
				"user/entity/TeamsUser.hbm.xml", "security/entity/Security.hbm.xml", "security/entity/SecurityPermissions.hbm.xml",
				"security/entity/UserGroups.hbm.xml" })
		{
			sources.addResource("com/eldanex/server/" + resource);
		}
		// Building the factory parses the named HQL queries, so a broken one fails here before any
		// assertion runs.
		SessionFactory factory = sources.buildMetadata().buildSessionFactory();
		Session session = factory.openSession();
		try
		{
			// SecurityStorageManager.removeUserGroupUsers / deleteUserGroup, UserStorageManager's administrator search
			// and candidate delete, LinkMatrixStorageManager's permission check
			session.createQuery("from " + PKG + "UserGroupUserEntity as ugu where ugu.userGroupUser.userGroupId = :userGroupId "
					+ " and ugu.userGroupUser.userId in (:teamsIdList)");
			// Uses the ordinal form ?0 rather than a named parameter, which has to compile too.
			session.createQuery("delete from " + PKG + "UserGroupHierarchyEntity ugh where ugh.childGroupId = ?0");
			// A join across three entities from two mapping files; it compiles only because
			// TeamsUser.hbm.xml is loaded along with the security mappings.
			session.createQuery("select user from com.eldanex.server.user.entity.TeamsUserEntity user, " + PKG
					+ "SecurityCandidateAdministratorEntity admin, " + PKG + "UserGroupUserEntity ugu where user.userId = admin.securityAdministrator.userId"
					+ " and admin.securityAdministrator.entityType = :entityType and user.userId = ugu.userGroupUser.userId"
					+ " and ugu.userGroupUser.userGroupId = :userGroupId");
			session.createQuery("delete from " + PKG + "SecurityCandidateAdministratorEntity as sca where sca.securityAdministrator.userId = :userId");
			// The permission row is matched to the policy asset row by policy id and to the
			// membership row by group id, all through component paths.
			session.createQuery("select 1 from " + PKG + "UserGroupUserEntity uguEntity, " + PKG + "SecurityPolicyUOISEntity spuEntity, " + PKG
					+ "SecurityPermissionsEntity spEntity where spuEntity.securityPolicyUOI.uoiId = :id and uguEntity.userGroupUser.userId = :userId"
					+ " and spEntity.securityPermissions.securityPolicyIdAsLong = spuEntity.securityPolicyUOI.secPolicyId"
					+ " and spEntity.securityPermissions.userGroupIdAsLong = uguEntity.userGroupUser.userGroupId");

			// Each row holds the full query name followed by the parameters it takes; queries
			// outside this package carry their own prefix, and GET_DUP_USER_ORG_DELIM lists none.
			String[][] named = { { PKG + "SecurityStorageManager.GET_USER_GROUP_CHILD_GROUPS", "parentGroupId" },
					{ PKG + "SecurityStorageManager.GET_ALL_USER_GROUPS", "ownershipTypeList" },
					{ PKG + "SecurityStorageManager.GET_USER_GROUP_USERS", "userGroupId" },
					{ PKG + "SecurityStorageManager.GET_ASSETS_BEING_ORPHANED", "secPolicyIdToDelete" },
					{ "com.eldanex.server.usergroup.entity.GET_USER_GROUPS_INFO_BY_OTDS_GROUP_MAPPING", "otdsGroupMapping" },
					{ PKG + "UserGroupImportTemplateEntity.GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE", "importTemplateId" },
					{ "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_USER_GROUP_ADMINS", "groupId", "teamsIdList" },
					{ PKG + "SecurityPolicyStorageManager.GET_ADMINS_BY_POLICY_ID_QUERY", "entityType", "securityPolicyId" },
					{ PKG + "SecurityPolicyStorageManager.GET_ADMINS_ENTITIES_BY_TYPE", "userId", "entityType" },
					{ PKG + "SecurityPolicyStorageManager.GET_COUNT_CANDIDATE_SECURITY_ADMINS", "userId", "entityType" },
					{ PKG + "SecurityPolicyStorageManager.GET_CHILD_USER_GROUP_IDS", "startParentId" },
					{ PKG + "SecurityPolicyStorageManager.CHECK_USER_GROUP_EXISTS", "userGroupId" },
					{ PKG + "SecurityPolicyStorageManager.CHECK_SECURITY_POLICY_EXISTS", "securityPolicyId" },
					{ "com.eldanex.server.user.entity.UserStorageManager.GET_ADMIN_USERS", "entityType", "userId" },
					{ "com.eldanex.server.user.entity.UserStorageManager.DELETE_USER_FROM_NON_SYSTEM_GROUPS", "userId" },
					{ "com.eldanex.server.user.entity.UserStorageManager.DELETE_USER_FROM_NON_SYSTEM_GROUPS_NON_ADMIN", "userId", "logged_in_user_id" },
					{ PKG + "SystemStorageManager.GET_DUP_USER_ORG_DELIM" } };
			for (String[] query : named)
			{
				// For a row with only a name, subList(1, 1) is empty, so that query must declare
				// no named parameters at all.
				assertEquals(query[0], new HashSet<String>(Arrays.asList(query).subList(1, query.length)),
					session.getNamedQuery(query[0]).getParameterMetadata().getNamedParameterNames());
			}

			// a view row as Hibernate loads it: the id first, then the columns
			EntityPersister persister = factory.unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersister(PKG + "UserGroupViewEntity");
			// instantiate with 12L makes 12 the group's id before any column is set.
			UserGroupViewEntity entity = (UserGroupViewEntity) persister.instantiate(12L, (SharedSessionContractImplementor) session);
			List<String> names = Arrays.asList(persister.getPropertyNames());
			// Properties left unset stay null; the null createdBy asserted below comes from that.
			Object[] row = new Object[names.size()];
			row[names.indexOf("name")] = "Sales";
			row[names.indexOf("ownershipType")] = "PUBLIC";
			row[names.indexOf("parentId")] = 1L;
			row[names.indexOf("path")] = "/All Users/Sales";
			// A childCount of 2 is what yields isParent true below.
			row[names.indexOf("childCount")] = 2L;
			persister.setPropertyValues(entity, row);

			UserGroup group = entity.getUserGroup();
			// The view's id and parentId come back wrapped in identifiers and are read through
			// getTeamsNumberId.
			assertEquals(Long.valueOf(12L), group.getId().getTeamsNumberId());
			assertEquals(Long.valueOf(1L), group.getParentId().getTeamsNumberId());
			assertEquals("/All Users/Sales", group.getPath());
			assertTrue(group.isParent());
			assertNull(group.getCreatedBy());
		}
		finally
		{
			// The session is closed before the factory that made it.
			session.close();
			factory.close();
		}
	}
}
