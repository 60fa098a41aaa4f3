/*
 * Builds a session factory from the permissions mapping alone and, with a session that runs no
 * statement, checks the queries and the row-to-object path of SecurityPermissionsEntity.
 * createQuery compiles each HQL string against the mapping and throws on a path that does not
 * resolve, so creating the queries is itself the check. Named queries are compared by their
 * parameter-name sets. Then the entity persister is driven as a load drives it, instantiate with
 * an identifier, then setPropertyValues with a row, and the wrapped SecurityPermissions is read
 * back.
 */
package com.eldanex.server.security.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.eldanex.security.SecurityPermissions;

/**
 * The security policy permissions mapping fits SecurityPermissionsEntity: the paths the storage managers'
 * HQL and Criteria name resolve, the named queries PermissionsStorageManager asks for take the parameters it
 * binds, and a row's 'Y'/'N' columns become the granted flags of the wrapped permissions, keyed by the row's
 * policy and user group (no database needed).
 */
public class SecurityPermissionsMappingTest
{
	/**
	 * Entity name used both in the HQL strings and for the persister lookup.
	 */
	private static final String ENTITY = "com.eldanex.server.security.entity.SecurityPermissionsEntity";

	@Test
	public void rowBecomesThePermissionsOfItsPolicyAndGroup()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		SessionFactory factory = new MetadataSources(registry)
			.addResource("com/eldanex/server/security/entity/SecurityPermissions.hbm.xml").buildMetadata().buildSessionFactory();
		// The session only compiles queries and is handed to the persister; no statement is run
		// through it.
		Session session = factory.openSession();
		try
		{
			// PermissionsStorageManager / SecurityPolicyStorageManager's delete, LinkMatrixStorageManager's
			// permission check, AssetEntityStorageManager's edit flags, the Criteria path securityPolicyId
			session.createQuery("delete from " + ENTITY + " as perm where perm.securityPermissions.securityPolicyIdAsLong = :securityPolicyId");
			// The 'Y' literals are compared with the flag columns as strings, matching the Y and N
			// values the row below uses.
			session.createQuery("select 1 from " + ENTITY + " spEntity where spEntity.securityPermissions.userGroupIdAsLong = :g"
					+ " and spEntity.securityPermissions.securityPolicyIdAsLong = :p and spEntity.assetViewPermission = 'Y'"
					+ " and spEntity.contentEditPermission = 'Y' and spEntity.metadataEditPermission = 'Y'");
			session.createQuery("from " + ENTITY + " e where e.securityPolicyId = :p and e.userGroupId = :g");
			String[][] named = { { "SecurityPolicyStorageManager.GET_PERMISSIONS_BY_USER", "securityPolicyId", "userId" },
					{ "PermissionsStorageManager.GET_PARENT_SECURITY_PERMISSIONS", "userGrpId" },
					{ "PermissionsStorageManager.GET_PERMISSIONS_SUMMARY", "assetId", "userId" } };
			for (String[] query : named)
			{
				// subList(1, length) drops the query name and leaves the expected parameters;
				// comparing sets ignores order but fails on any extra or missing parameter.
				assertEquals(query[0], new HashSet<String>(Arrays.asList(query).subList(1, query.length)),
					session.getNamedQuery("com.eldanex.server.security.entity." + query[0]).getParameterMetadata().getNamedParameterNames());
			}

			// as Hibernate loads a row: the identifier first, then the columns
			SecurityPermissions rowId = new SecurityPermissions();
			rowId.setSecurityPolicyIdAsLong(7L);
			rowId.setUserGroupIdAsLong(12L);
			EntityPersister persister = factory.unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersister(ENTITY);
			// instantiate makes the entity around rowId, policy 7 and group 12, before any column
			// value is set.
			SecurityPermissionsEntity entity = (SecurityPermissionsEntity) persister.instantiate(rowId, (SharedSessionContractImplementor) session);
			List<String> names = Arrays.asList(persister.getPropertyNames());
			Object[] row = new Object[names.size()];
			// Filling with "N" gives every column a value; only the two ids and two flags are
			// overwritten below.
			Arrays.fill(row, "N");
			row[names.indexOf("securityPolicyId")] = 7L;
			row[names.indexOf("userGroupId")] = 12L;
			row[names.indexOf("assetViewPermission")] = "Y";
			// A lowercase "y" is also read as granted, as the assertion on customPermission04
			// shows.
			row[names.indexOf("customPermission04")] = "y";
			persister.setPropertyValues(entity, row);

			SecurityPermissions read = entity.getSecurityPermissions();
			assertEquals(Long.valueOf(7L), read.getSecurityPolicyIdAsLong());
			assertEquals(Long.valueOf(12L), read.getUserGroupIdAsLong());
			assertTrue(read.getAssetViewPermission());
			assertTrue(read.getCustomPermission04());
			// exportPermission kept the filled "N", so it reads false.
			assertFalse(read.getExportPermission());
			// The persister still returns the raw column string for a property the wrapper exposes
			// as a boolean.
			assertEquals("N", persister.getPropertyValue(entity, "deleteAssetPermission"));
		}
		finally
		{
			// The session is closed before the factory that made it.
			session.close();
			factory.close();
		}
	}
}
