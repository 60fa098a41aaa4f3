/*
 * Runs container operations against the deployed server on folder trees built under a public root.
 * The tree tests each make their own container type, so names and types from other runs do not
 * mix. They cover child listing order, descendant checks, the root rule, and path resolution by
 * names. They also cover child asset summaries and a subtree delete check, computed in the server
 * against security policy rows written straight to the database. A last test copies an asset
 * together with its outgoing link. newContainerType is also used by other test classes that need a
 * folder type.
 */
package com.eldanex.server.container.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.eldanex.test.Database.prepare;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.links.interfaces.AssetLinksService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerType;
import com.eldanex.container.LightContainer;
import com.eldanex.container.SubtreeCopyRequest;
import com.eldanex.container.admin.interfaces.ContainerTypeAdminService;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.container.task.CanDeleteSubtreeTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;

import evsara.admin.security.SecDbConnector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * ContainerBean on the deployed server: folders of a new container type made under a public root,
 * listed as their parent's children by name (the new folders are their own latest version), with
 * the descendant check, and a root folder of a type that may not be a root refused.
 */
public class ContainerBeanRemoteTest
{
	/** A new container type (of the seeded folder model) that holds assets, and may be a root or not. */
	public static ContainerType newContainerType(String name, boolean root) throws BaseTeamsException
	{
		// Setting assets to true lets folders of the type hold assets. The type is created through
		// the admin bean, and the returned copy carries the id the server gave it.
		ContainerType type = new ContainerType();
		type.setName(name);
		type.setMetadataModelId(new TeamsIdentifier("ELDANEX.MODEL.BASIC FOLDER"));
		type.setRoot(root);
		type.setAssets(true);
		return DeployedServer.bean("ContainerTypeAdminBean", ContainerTypeAdminService.class).createContainerType(type,
				DeployedServer.session());
	}

	@Test
	public void foldersAreCreatedUnderARootAndListedByName() throws Exception
	{
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		// A base-36 nanosecond suffix keeps names unique across runs, since the folders and types
		// are not removed afterwards.
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = newContainerType("Folders" + unique, true).getName();
		String innerTypeName = newContainerType("InnerFolders" + unique, false).getName();
		AssetIdentifier root = containers.createRootContainerByName("Root" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
				typeName, DeployedServer.session());
		// Beta is created before Alpha, so the listing check below shows ordering by name rather
		// than by creation.
		AssetIdentifier beta = containers.createContainerByName("Beta" + unique, root, typeName, DeployedServer.session());
		AssetIdentifier alpha = containers.createContainerByName("Alpha" + unique, root, typeName, DeployedServer.session());
		// Inner uses the type that may not be a root; being a child is allowed. It sits two levels
		// below root, under Beta.
		AssetIdentifier inner = containers.createContainerByName("Inner" + unique, beta, innerTypeName, DeployedServer.session());

		// The page from index 0 with size 10 covers both children. Alpha comes before Beta
		// although it was created later. Inner is absent because it is a grandchild.
		assertEquals(Arrays.<TeamsIdentifier>asList(alpha, beta), containers.getChildContainersIds(root, 0, 10, DeployedServer.session()));
		assertTrue(containers.isDescendant(root, inner, DeployedServer.session()));
		// Inner lies under Beta, so Alpha, its parent's sibling, is not an ancestor of it.
		assertFalse(containers.isDescendant(alpha, inner, DeployedServer.session()));
		try
		{
			containers.createRootContainerByName("Stray" + unique, ContainerConstants.RootType.PUBLIC_ROOT, innerTypeName,
					DeployedServer.session());
			fail("a root folder of a type that may not be a root was created");
		}
		catch (BaseTeamsException e)
		{
			// The refusal carries a list of error codes under the errors key, and only
			// CANT_BE_ROOT is expected there.
			assertEquals(Arrays.asList(ContainerConstants.ERROR.CANT_BE_ROOT), e.getData().get("errors"));
		}
	}

	@Test
	public void pathOfNamesResolvesToEveryFullChainOnly() throws Exception
	{
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = newContainerType("Paths" + unique, true).getName();
		AssetIdentifier root = containers.createRootContainerByName("Root" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
				typeName, DeployedServer.session());
		AssetIdentifier first = containers.createContainerByName("Year" + unique, root, typeName, DeployedServer.session());
		// Two sibling folders share one name, so a single name path matches two chains.
		AssetIdentifier second = containers.createContainerByName("Year" + unique, root, typeName, DeployedServer.session());
		AssetIdentifier firstLeaf = containers.createContainerByName("Month" + unique, first, typeName, DeployedServer.session());
		AssetIdentifier secondLeaf = containers.createContainerByName("Month" + unique, second, typeName, DeployedServer.session());

		List<String> path = Arrays.asList("Year" + unique, "Month" + unique);
		List<List<TeamsIdentifier>> chains = new ArrayList<List<TeamsIdentifier>>();
		// Each resolved path lists its parents leaf first, so a chain reads as the Month id then
		// the Year id. As the expected lists show, the root is not part of it.
		for (ContainerPath found : containers.stringToContainerPath(path, root, DeployedServer.session()))
		{
			List<TeamsIdentifier> chain = new ArrayList<TeamsIdentifier>();
			for (LightContainer c : found.getParents())
			{
				chain.add(c.getId());
			}
			chains.add(chain);
		}
		// Exactly two chains are expected, one per Year folder, each through its own Month child.
		assertEquals(2, chains.size());
		assertTrue(chains.toString(), chains.contains(Arrays.<TeamsIdentifier>asList(firstLeaf, first)));
		assertTrue(chains.toString(), chains.contains(Arrays.<TeamsIdentifier>asList(secondLeaf, second)));
		// A path whose second name matches nothing resolves to no chain at all, even though its
		// first name matches twice.
		assertTrue(containers.stringToContainerPath(Arrays.asList("Year" + unique, "None" + unique), root,
				DeployedServer.session()).isEmpty());
	}

	@Test
	public void summaryOfChildAssetsCountsNoChildFolder() throws Exception
	{
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = newContainerType("Summaries" + unique, true).getName();
		AssetIdentifier root = containers.createRootContainerByName("Root" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
				typeName, DeployedServer.session());
		// The root's only child is a folder, so the summary page below must list no assets and
		// count zero items.
		containers.createContainerByName("Child" + unique, root, typeName, DeployedServer.session());

		AssetList page = containers.getSortedChildAssetsWithSummary(root, 0, 10, new AssetDataLoadRequest(), null, null,
				DeployedServer.session());
		assertTrue(page.getAssets().isEmpty());
		assertEquals(0, page.getAssetCollectionSummary().getTotalNumberOfItems());
	}

	@Test
	public void subtreeWithAFolderTheUserMayNotDeleteCannotBeRemoved() throws Exception
	{
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = newContainerType("Deletable" + unique, true).getName();
		AssetIdentifier root = containers.createRootContainerByName("Root" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
				typeName, DeployedServer.session());
		AssetIdentifier top = containers.createContainerByName("Top" + unique, root, typeName, DeployedServer.session());
		AssetIdentifier below = containers.createContainerByName("Below" + unique, top, typeName, DeployedServer.session());
		// The editor is the deployed session with its user role id set to 2. The delete check
		// therefore runs under that role, not the one that built the tree.
		SecuritySession editor = DeployedServer.session();
		editor.setUserRoleId(new RoleIdentifier(2));
		// The policy id comes from the nanosecond clock, kept below 1,000,000,000, so repeated
		// runs insert distinct rows. The finally block removes them.
		long policy = System.nanoTime() % 1000000000L;
		// The policy rows are written directly into the security database over JDBC, not through a
		// bean.
		Connection conn = new SecDbConnector().openSecDatabase();
		try
		{
			prepare(conn, "insert into SECURITY_POLICIES (ID, NAME) values (?, ?)", policy, "Delete" + unique).executeUpdate();
			prepare(conn, "insert into SECURITY_POLICY_PERMISSIONS values (?, 1, 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N')",
					policy).executeUpdate();
			// At first only Top is attached to the policy and Below is not. The editor's subtree
			// check on Top is therefore expected to be false.
			prepare(conn, "insert into SECURITY_POLICY_UOIS (SEC_POLICY_ID, UOI_ID) values (?, ?)", policy, top.asString()).executeUpdate();

			// CanDeleteSubtreeTask runs inside the server with the editor session. After the
			// session come Top, the value 1 and the same delete option twice.
			assertFalse((Boolean) InServer.task(CanDeleteSubtreeTask.class, editor, top, 1,
					ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE, ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE));

			// Attaching Below to the same policy covers the whole subtree, so the identical check
			// must now return true.
			prepare(conn, "insert into SECURITY_POLICY_UOIS (SEC_POLICY_ID, UOI_ID) values (?, ?)", policy, below.asString()).executeUpdate();
			assertTrue((Boolean) InServer.task(CanDeleteSubtreeTask.class, editor, top, 1,
					ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE, ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE));
		}
		finally
		{
			// Rows are removed in the reverse of their insertion order, so rows that refer to the
			// policy go before the policy row itself.
			prepare(conn, "delete from SECURITY_POLICY_UOIS where SEC_POLICY_ID = ?", policy).executeUpdate();
			prepare(conn, "delete from SECURITY_POLICY_PERMISSIONS where SEC_POLICY_ID = ?", policy).executeUpdate();
			prepare(conn, "delete from SECURITY_POLICIES where ID = ?", policy).executeUpdate();
			conn.close();
		}
	}

	@Test
	public void assetIsDuplicatedWithItsLink() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		AssetLinksService links = DeployedServer.bean("AssetLinksBean", AssetLinksService.class);
		// Two freshly imported assets. The first becomes the link's source and the second its
		// destination.
		AssetIdentifier[] ids = ImportedAssets.importAssets("copy-link", 2).toArray(new AssetIdentifier[0]);
		Link link = new Link(ids[0], ids[1], new TeamsIdentifier("ELDANEX.LINKTYPE.DERIVATIVE"));
		// Both assets are locked for the link write and unlocked right after it, before the copy
		// is made.
		assets.lockAssets(ids, session);
		links.createOrUpdateAssetLinks(new AssetIdentifier[] { ids[0] }, new Link[] { link }, session);
		assets.unlockAssets(ids, session);

		SubtreeCopyRequest request = new SubtreeCopyRequest();
		request.setCopyAssets(ContainerConstants.AssetCopyOption.COPY);
		request.setCopySecurityPolicies(ContainerConstants.PolicyCopyOption.EXISTING_OR_DEFAULT);
		request.setLinkOption(ContainerConstants.LinkCopyOption.COPY_ALL);
		// copySubtree is called on the first asset with a request that copies assets, keeps
		// existing or default policies and copies all links. The returned id is the copy's.
		AssetIdentifier copy = DeployedServer.bean("ContainerBean", ContainerService.class).copySubtree(null, ids[0], null, 0,
				request, session);

		// The copy must be a new asset with its own id, and exactly one asset is retrieved under
		// that id.
		assertFalse(copy.asString().equals(ids[0].asString()));
		assertEquals(1, assets.retrieveAssets(new RetrieveAssetsCriteria(copy), new AssetDataLoadRequest(), session).length);
		List<String> copied = new ArrayList<String>();
		for (Link l : links.retrieveAllLinksFromSourceAssets(new AssetIdentifier[] { copy }, session))
		{
			// Each link of the copy is reduced to its type and destination as text. This lets the
			// check below find the derivative link to the second asset, which shows the link came
			// along with the copy.
			copied.add(l.getLinkTypeId().asString() + " " + l.getLinkDestinationId().asString());
		}
		assertTrue(copied.toString(), copied.contains("ELDANEX.LINKTYPE.DERIVATIVE " + ids[1].asString()));
	}
}
