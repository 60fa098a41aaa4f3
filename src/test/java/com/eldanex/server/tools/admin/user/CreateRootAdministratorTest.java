package com.eldanex.server.tools.admin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.eldanex.test.Database.prepare;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evsara.admin.security.SecDbConnector;

/**
 * The root administrator tool, run from its main on the database of $TEAMS_HOME: where no user
 * 'tsuper' is (the seeded one is renamed for the run), it creates the user in the given partition
 * with its participant object, role group and security policy; run again, it leaves the existing one
 * alone. Without a database login it exits with status 1.
 */
public class CreateRootAdministratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsTheRootAdministratorOnce() throws Exception
	{
		String saved = "tsuper-" + UUID.randomUUID();
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try
		{
			prepare(conn, "update USERS set LOGIN_ID = ? where LOGIN_ID = ?", saved, "tsuper").executeUpdate();
			try
			{
				run(0, System.getenv("TEAMS_HOME"), "partA");
				assertTrue(run(0, System.getenv("TEAMS_HOME"), "partB").contains("A user with login id tsuper already exists"));

				ResultSet rs = prepare(conn, "select u.DOMAIN_NAME, u.GROUP_ID, o.NAME, o.UOI_STATUS, o.META_MODEL_ID,"
						+ " (select count(*) from USER_GROUP_USERS g where g.USER_ID = u.USER_ID and g.USER_GROUP_ID = 1),"
						+ " (select count(*) from SECURITY_POLICY_UOIS s where s.UOI_ID = p.UOI_ID and s.SEC_POLICY_ID = 1)"
						+ " from USERS u join PARTICIPANTS p on p.TEAMS_USER_ID = u.USER_ID join UOIS o on o.UOI_ID = p.UOI_ID"
						+ " where u.LOGIN_ID = ?", "tsuper").executeQuery();
				assertTrue(rs.next());
				assertEquals("partA", rs.getString(1));
				assertEquals(1, rs.getInt(2));
				assertEquals("tsuper", rs.getString(3));
				assertEquals("WIP", rs.getString(4));
				assertEquals("ELDANEX.MODEL.PARTICIPANT", rs.getString(5));
				assertEquals(1, rs.getInt(6));
				assertEquals(1, rs.getInt(7));
				assertFalse(rs.next());
			}
			finally
			{
				prepare(conn, "delete from SECURITY_POLICY_UOIS where UOI_ID in (select p.UOI_ID from PARTICIPANTS p"
						+ " join USERS u on u.USER_ID = p.TEAMS_USER_ID where u.LOGIN_ID = ?)", "tsuper").executeUpdate();
				prepare(conn, "delete from UOIS where UOI_ID in (select p.UOI_ID from PARTICIPANTS p"
						+ " join USERS u on u.USER_ID = p.TEAMS_USER_ID where u.LOGIN_ID = ?)", "tsuper").executeUpdate();
				prepare(conn, "delete from PARTICIPANTS where TEAMS_USER_ID in (select USER_ID from USERS where LOGIN_ID = ?)", "tsuper").executeUpdate();
				prepare(conn, "delete from USER_GROUP_USERS where USER_ID in (select USER_ID from USERS where LOGIN_ID = ?)", "tsuper").executeUpdate();
				prepare(conn, "delete from USERS where LOGIN_ID = ?", "tsuper").executeUpdate();
				prepare(conn, "update USERS set LOGIN_ID = ? where LOGIN_ID = ?", "tsuper", saved).executeUpdate();
			}
		}
		finally
		{
			db.closeSecDatabase(conn);
		}
	}

	@Test
	public void withoutDatabaseLoginTheToolExitsWithStatusOne() throws Exception
	{
		String out = run(1, tmp.getRoot().getPath());
		assertTrue(out, out.contains("Error creating root administrator: Exception reading database login information."));
	}

	private static String run(int status, String teamsHome, String... args) throws Exception
	{
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-DTEAMS_HOME=" + teamsHome, CreateRootAdministrator.class.getName() };
		String[] all = Arrays.copyOf(command, command.length + args.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		Process p = new ProcessBuilder(all).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, status, p.waitFor());
		return out;
	}
}
