package com.eldanex.server.tools.admin.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The tenant id tool, run from its main twice on the database of $TEAMS_HOME: the first run (or an
 * earlier one) registers the tenant id in OTMM_TENANT, and the next run leaves the registered id as
 * it is; both exit with status 0.
 */
public class CreateTenantIdTest
{
	@Test
	public void theTenantIdIsRegisteredOnce() throws Exception
	{
		run();
		String out = run();
		assertTrue(out, out.contains("A Media Management tenant ID is already registered as : "));
	}

	private static String run() throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), CreateTenantId.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
