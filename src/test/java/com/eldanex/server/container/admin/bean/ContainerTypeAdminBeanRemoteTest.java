/*
 * Exercises the container type admin service on the running server. Two root-capable folder types
 * are created with a time-based suffix. One is added as the other's allowed child and found both
 * by name and by id. Removal is then tried on the unused type and on a type that a root folder
 * depends on. Every call uses the session from DeployedServer.
 */
package com.eldanex.server.container.admin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerType;
import com.eldanex.container.admin.interfaces.ContainerTypeAdminService;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;

import org.junit.Test;

/**
 * ContainerTypeAdminBean on the deployed server: two folder types are created, one allowed as the
 * other's child and found by name; the unused one is removed, and the one a folder uses is not.
 */
public class ContainerTypeAdminBeanRemoteTest
{
	/**
	 * Builds a type on the seeded folder metadata model and marks it as allowed to be a root. It
	 * returns the copy the server stores, whose id is what the later calls use.
	 */
	private static ContainerType create(ContainerTypeAdminService types, String name) throws Exception
	{
		ContainerType type = new ContainerType();
		type.setName(name);
		type.setMetadataModelId(new TeamsIdentifier("ELDANEX.MODEL.BASIC FOLDER"));
		type.setRoot(true);
		return types.createContainerType(type, DeployedServer.session());
	}

	@Test
	public void folderTypesAllowTheirChildrenAndAreRemovedOnlyWhenUnused() throws Exception
	{
		ContainerTypeAdminService types = DeployedServer.bean("ContainerTypeAdminBean", ContainerTypeAdminService.class);
		// The nanosecond clock written in base 36 keeps names from clashing with earlier runs.
		// This matters because the Projects type and its root folder are left on the server.
		String unique = Long.toString(System.nanoTime(), 36);
		ContainerType projects = create(types, "Projects " + unique);
		ContainerType shots = create(types, "Shots " + unique);
		types.addChildContainerType(projects.getId(), shots.getId(), DeployedServer.session());
		assertEquals(shots.getId(), types.getContainerTypeByName("Shots " + unique, DeployedServer.session()).getId());
		assertEquals(Arrays.asList(shots.getId()), types.getContainerType(projects.getId().asString(), DeployedServer.session()).getChildTypes());

		// A root folder of the Projects type is created before the removals, so that type is in
		// use when its own removal is tried at the end.
		DeployedServer.bean("ContainerBean", ContainerService.class).createRootContainerByName("Project " + unique,
				ContainerConstants.RootType.PUBLIC_ROOT, "Projects " + unique, DeployedServer.session());
		// The child link is dropped before Shots is removed, so Projects must end with no child
		// types, as the next assertion checks.
		types.removeAllowedChildren(projects.getId(), Arrays.asList(shots.getId()), DeployedServer.session());
		types.removeContainerType(shots.getId(), DeployedServer.session());
		assertEquals(0, types.getContainerType(projects.getId().asString(), DeployedServer.session()).getChildTypes().size());
		try
		{
			// Expected to throw, because the root folder made above still uses this type.
			types.removeContainerType(projects.getId(), DeployedServer.session());
			fail("a folder type in use was removed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.containter.type.container-type-removal-not-permitted", e.getMessageId());
		}
	}
}
