/*
 * Runs a full set lifecycle against the deployed SetBean, with folders as the elements. A
 * container type and three public root folders are made first. Their ids fill two new sets, and
 * the set ids then drive a by-id retrieval with elements, a locked update and a duplicate-name
 * check. A fresh DeployedServer.session() is fetched for each call rather than one being held.
 */
package com.eldanex.server.set.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.container.bean.ContainerBeanRemoteTest;
import com.eldanex.set.Set;
import com.eldanex.set.SetConstants;
import com.eldanex.set.SetElement;
import com.eldanex.set.SetRetrievalRequest;
import com.eldanex.set.interfaces.SetService;
import com.eldanex.test.DeployedServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * SetBean on the deployed server: two sets of folders (made through ContainerBean) are created, read
 * back with their ids and elements, updated under the lock keeping their own names, and a new set
 * under a name already taken is refused.
 */
public class SetBeanRemoteTest
{
	@Test
	public void setsAreCreatedReadUpdatedAndNamesKeptUnique() throws Exception
	{
		SetService sets = DeployedServer.bean("SetBean", SetService.class);
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		// Base 36 shortens the suffix; for example, a nanoTime of 1295 becomes "zz".
		String unique = Long.toString(System.nanoTime(), 36);
		// Only the new container type's name is kept, because createRootContainerByName takes the
		// type by name.
		String typeName = ContainerBeanRemoteTest.newContainerType("Folders" + unique, true).getName();
		List<AssetIdentifier> folders = new ArrayList<AssetIdentifier>();
		for (String name : new String[] {"One", "Two", "Three"})
		{
			folders.add(containers.createRootContainerByName(name + unique, ContainerConstants.RootType.PUBLIC_ROOT, typeName,
					DeployedServer.session()));
		}
		List<TeamsNumberIdentifier> ids = new ArrayList<TeamsNumberIdentifier>();
		// The first set holds folders One and Two and the second only Three, so the element checks
		// below can tell the sets apart.
		ids.add(sets.createSet(newSet("First" + unique, folders.get(0), folders.get(1)), DeployedServer.session()));
		ids.add(sets.createSet(newSet("Second" + unique, folders.get(2)), DeployedServer.session()));

		SetRetrievalRequest byIds = new SetRetrievalRequest();
		byIds.setRetrievalType(SetRetrievalRequest.RetrievalType.IDS);
		byIds.setSetIds(ids);
		byIds.setRetrieveSetElements(true);
		List<Set> read = sets.retrieveSets(byIds, DeployedServer.session());
		// The retrieval must answer in the order the ids were given; any other order fails this
		// comparison.
		assertEquals(ids, Arrays.asList(read.get(0).getId(), read.get(1).getId()));
		assertEquals(2, read.get(0).getNumberOfElements());
		// The second set's single element is folder Three.
		assertEquals(folders.get(2), read.get(1).getElements().get(0).getElementId());

		sets.lockSets(ids, DeployedServer.session());
		// Only the description changes, so each set keeps its own name through the update.
		read.get(0).setDescription("renamed nothing" + unique);
		// Both sets read are passed back, the second unchanged, between lockSets and unlockSets.
		sets.updateSets(read, false, DeployedServer.session());
		sets.unlockSets(ids, DeployedServer.session());
		assertEquals("renamed nothing" + unique, sets.retrieveSets(byIds, DeployedServer.session()).get(0).getDescription());

		try
		{
			// Reuses the stored second set's name with a different element, so only the name makes
			// this a duplicate.
			sets.createSet(newSet("Second" + unique, folders.get(0)), DeployedServer.session());
			fail("a second set under a name already taken was created");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.set.set-name-not-unique", e.getMessageId());
		}
	}

	private static Set newSet(String name, AssetIdentifier... elementIds)
	{
		Set set = new Set();
		set.setName(name);
		set.setSetType(SetConstants.SetType.SET);
		List<SetElement> elements = new ArrayList<SetElement>();
		for (AssetIdentifier elementId : elementIds)
		{
			SetElement element = new SetElement();
			element.setElementId(elementId);
			elements.add(element);
		}
		set.setElements(elements);
		return set;
	}
}
