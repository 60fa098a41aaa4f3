package com.eldanex.server.asset.metadata.legacy.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.metadata.legacy.interfaces.LegacyAssetMetadataService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import evsara.admin.security.TSecCtx;
import evsara.uoi.engine.DeletedUoiInfo;
import evsara.uoi.engine.UoiManagement;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * LegacyAssetMetadataBean on the deployed server, called as the older clients call it, with the
 * session's security context (TSecCtx) from which the bean builds its session: two imported assets'
 * metadata read and locked, one of them selectively deleted (its content only) and told apart from
 * the other, and a lock of an asset that does not exist refused. A content delete of an asset together
 * with one that does not exist reports only the missing one and leaves the deleted asset locked.
 */
public class LegacyAssetMetadataBeanRemoteTest
{
	@Test
	public void legacyCallsReadAndLockMetadataAndTellSelectivelyDeletedAssets() throws Exception
	{
		LegacyAssetMetadataService legacy = DeployedServer.bean("LegacyAssetMetadataBean", LegacyAssetMetadataService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("legacy-" + unique, 2);
		TSecCtx context = DeployedServer.session().getTSecCtx();

		String name = legacy.retrieveAssetMetadata(ids.get(1).asString(), context).getCommonFields().getAssetName();
		assertTrue(name, name.startsWith("legacy-" + unique + "-") && name.endsWith("-1"));
		assertTrue(legacy.lockAssetMetadata(ids.get(1).asString(), context).isOk());

		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		assets.lockAssets(new AssetIdentifier[] {ids.get(0)}, DeployedServer.session());
		assets.contentDeleteAssets(Arrays.asList(ids.get(0)), DeployedServer.session());
		assertTrue(legacy.isSelectiveDelete(ids.get(0), DeployedServer.session()));
		assertFalse(legacy.isSelectiveDelete(ids.get(1), DeployedServer.session()));

		try
		{
			legacy.lockAssetMetadata("no-such-asset-" + unique, context);
			fail("an asset that does not exist was locked");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg131126", e.getMessageId());
		}
	}

	@Test
	public void contentDeleteWithAMissingAssetKeepsTheDeletedAssetLocked() throws Exception
	{
		LegacyAssetMetadataService legacy = DeployedServer.bean("LegacyAssetMetadataBean", LegacyAssetMetadataService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		AssetIdentifier id = ImportedAssets.importAssets("legacy-delete-" + unique, 1).get(0);
		UoiManagement mgt = new UoiManagement();
		mgt.setUoiList(new DeletedUoiInfo[] {new DeletedUoiInfo(id.asString(), null, null, null, null, null),
				new DeletedUoiInfo("no-such-asset-" + unique, null, null, null, null, null)});

		DeletedUoiInfo[] failed = legacy.contentDeleteUois(mgt, DeployedServer.session()).getUoiList();
		assertEquals(1, failed.length);
		assertEquals("no-such-asset-" + unique, failed[0].getUoiId());
		assertTrue(legacy.isSelectiveDelete(id, DeployedServer.session()));

		Asset deleted = DeployedServer.bean("AssetBean", AssetService.class).retrieveAssets(new RetrieveAssetsCriteria(id),
				new AssetDataLoadRequest(), DeployedServer.session())[0];
		assertTrue("the content-deleted asset was unlocked", deleted.isLocked());
	}
}
