/*
 * Builds a three-level folder tree through ContainerBean and checks what the link matrix service
 * reports for it. It checks how many child rows a parent has, and the single row that places a
 * child. It then checks how that row's nested-interval data, turned into ancestor intervals,
 * resolves back to the folders above it, nearest first.
 */
package com.eldanex.server.container.integration.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.integration.interfaces.LinkMatrixService;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.server.container.bean.ContainerBeanRemoteTest;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * LinkMatrixBean on the deployed server, on a folder tree made through ContainerBean: the nested
 * interval rows of a parent's children, and a child's row walked back to the folders above it.
 */
public class LinkMatrixBeanRemoteTest
{
	@Test
	public void aFoldersAncestorsAreFoundFromItsNestedInterval() throws Exception
	{
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		LinkMatrixService matrixes = DeployedServer.bean("LinkMatrixBean", LinkMatrixService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = ContainerBeanRemoteTest.newContainerType("Folders" + unique, true).getName();
		AssetIdentifier root = containers.createRootContainerByName("Root" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
				typeName, DeployedServer.session());
		AssetIdentifier middle = containers.createContainerByName("Middle" + unique, root, typeName, DeployedServer.session());
		// Side is a second child of root, so root's count is 2, while the leaf has no children and
		// counts 0.
		containers.createContainerByName("Side" + unique, root, typeName, DeployedServer.session());
		AssetIdentifier leaf = containers.createContainerByName("Leaf" + unique, middle, typeName, DeployedServer.session());

		assertEquals(2, matrixes.getMatrixCountForParent(root, DeployedServer.session()));
		assertEquals(0, matrixes.getMatrixCountForParent(leaf, DeployedServer.session()));
		// A folder with one parent has one row. Its data and its tree descriptor feed the two
		// calls below.
		List<LinkMatrix> leafRows = matrixes.getMatrixesForChild(leaf, DeployedServer.session());
		assertEquals(1, leafRows.size());
		// Ancestors are computed from the row's interval data alone. getContainers then resolves
		// them within that row's tree, giving Middle first and then Root.
		List<NestedIntervalData> path = matrixes.calculateAncestors(leafRows.get(0).getData());
		List<AssetIdentifier> folders = matrixes.getContainers(leafRows.get(0).getTreeDescriptor(), path, DeployedServer.session());
		assertEquals(Arrays.asList(middle, root), folders);
	}
}
