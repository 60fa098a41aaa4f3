package com.eldanex.server.tools.admin.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.container.ContainerType;
import com.eldanex.container.admin.ContainerTypeAdminServices;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

/**
 * The container type manager, run from its main, logs in through the deployed server
 * (scripts/start.sh) before it reads its file (validated against $TEAMS_HOME/data/AdminUtility.dtd);
 * without a licence the server refuses the login and the tool says so. Its work after the login,
 * tried with the internal session: the file's types are created, a parent with its allowed child
 * type, a type whose model does not exist is skipped; in delete mode the types are removed.
 */
public class ContainerTypeManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String type(String id, String model, boolean root, String child)
	{
		return "<ContainerType><ID>" + id + "</ID><Name>" + id + " name</Name><ModelIdentifier>" + model + "</ModelIdentifier>"
				+ "<IsActive>TRUE</IsActive><RestrictedToHaveSingleParent>FALSE</RestrictedToHaveSingleParent>"
				+ "<IsRoot>" + root + "</IsRoot><AreContainerChildrenRestricted>" + (child != null) + "</AreContainerChildrenRestricted>"
				+ "<CanContainAssets>TRUE</CanContainAssets>"
				+ (child == null ? "" : "<ListOfAllowedChildTypes><AllowedChildType>" + child + "</AllowedChildType></ListOfAllowedChildTypes>")
				+ "</ContainerType>";
	}

	@Test
	public void typesOfTheFileAreCreatedAndDeleted() throws Exception
	{
		String prefix = "CTM" + System.nanoTime() + ".";
		File xml = tmp.newFile("types.xml");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE ContainerTypes SYSTEM \"AdminUtility.dtd\">\n<ContainerTypes>"
				+ type(prefix + "CHILD", "ELDANEX.MODEL.BASIC FOLDER", false, null)
				+ type(prefix + "PARENT", "ELDANEX.MODEL.BASIC FOLDER", true, prefix + "CHILD")
				+ type(prefix + "NOMODEL", "ELDANEX.MODEL.NO SUCH MODEL", false, null)
				+ "</ContainerTypes>").getBytes(StandardCharsets.UTF_8));

		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ContainerTypeManager.class.getName(),
				"-user", "tsuper", "-password", "secret", "-file", xml.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(out, out.contains("Login failed for user: tsuper"));
		assertFalse(out, out.contains("Validated user"));

		SecuritySession session = DeployedServer.session();
		Field sessionField = ContainerTypeManager.class.getDeclaredField("session");
		sessionField.setAccessible(true);
		sessionField.set(null, session);
		Method startProcess = ContainerTypeManager.class.getDeclaredMethod("startProcess", File.class, String.class);
		startProcess.setAccessible(true);
		ContainerTypeAdminServices types = ContainerTypeAdminServices.getInstance();
		try
		{
			startProcess.invoke(null, xml, null);
			ContainerType parent = types.getContainerType(prefix + "PARENT", session);
			assertEquals(prefix + "PARENT name", parent.getName());
			assertTrue(parent.isRoot());
			assertEquals(Arrays.asList(new TeamsIdentifier(prefix + "CHILD")), parent.getChildTypes());
			assertFalse(types.getContainerType(prefix + "CHILD", session).isRoot());
			assertNull(types.getContainerType(prefix + "NOMODEL", session));
		}
		finally
		{
			startProcess.invoke(null, xml, "delete");
			sessionField.set(null, null);
		}
		assertNull(types.getContainerType(prefix + "PARENT", session));
		assertNull(types.getContainerType(prefix + "CHILD", session));
	}
}
