package com.eldanex.server.tools.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import evsara.admin.security.SecDbConnector;

/**
 * The security permission check, run from its main on the database of $TEAMS_HOME: it lists each
 * security policy and user group pair whose asset view permission is withheld, and no other pair.
 */
public class SecurityPermissionValidationTest
{
	@Test
	public void pairsWithoutAssetViewAreListed() throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (Statement st = conn.createStatement())
		{
			st.executeUpdate("insert into USER_GROUPS (ID, NAME) values (-7301, 'SPV blind group'), (-7302, 'SPV seeing group')");
			st.executeUpdate("insert into SECURITY_POLICIES (ID, NAME) values (-7301, 'SPV policy')");
			st.executeUpdate("insert into SECURITY_POLICY_PERMISSIONS (SEC_POLICY_ID, USER_GROUP_ID, ASSET_VIEW_PERM, SUMMARY_VIEW_PERM)"
					+ " values (-7301, -7301, 'N', 'Y'), (-7301, -7302, 'Y', 'Y')");

			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), SecurityPermissionValidation.class.getName()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(out, 0, p.waitFor());
			assertTrue(out, out.contains("SPV policy  ----> \tSPV blind group"));
			assertFalse(out, out.contains("SPV seeing group"));
		}
		finally
		{
			try (Statement st = conn.createStatement())
			{
				st.executeUpdate("delete from SECURITY_POLICY_PERMISSIONS where SEC_POLICY_ID = -7301");
				st.executeUpdate("delete from SECURITY_POLICIES where ID = -7301");
				st.executeUpdate("delete from USER_GROUPS where ID in (-7301, -7302)");
			}
			db.closeSecDatabase(conn);
		}
	}
}
