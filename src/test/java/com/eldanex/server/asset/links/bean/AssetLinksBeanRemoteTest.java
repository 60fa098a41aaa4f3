/*
 * Runs against the deployed server in one security session, on two freshly imported assets. The
 * test builds a single derivative link from the first asset to the second and sends it before and
 * after AssetBean locks both assets. It then reads links from each asset in turn, so the second
 * asset's read shows the reciprocal the bean stored. Finally it removes the link by its type and
 * reads the first asset's links again.
 */
package com.eldanex.server.asset.links.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.links.interfaces.AssetLinksService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import org.junit.Test;

/**
 * AssetLinksBean on the deployed server: a derivative link between two imported assets is stored with
 * its reciprocal link, read from either side and removed; a link from an asset that is not locked is
 * refused.
 */
public class AssetLinksBeanRemoteTest
{
	@Test
	public void linkWithItsReciprocalIsStoredReadAndRemoved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetLinksService bean = DeployedServer.bean("AssetLinksBean", AssetLinksService.class);
		// The import returns a list; it is turned into an array because every bean call here takes
		// arrays, with ids[0] as the link's source and ids[1] as its destination.
		AssetIdentifier[] ids = ImportedAssets.importAssets("asset-links", 2).toArray(new AssetIdentifier[0]);
		Link link = new Link();
		link.setLinkSourceId(ids[0]);
		link.setLinkDestinationId(ids[1]);
		link.setLinkTypeId(new TeamsIdentifier("ELDANEX.LINKTYPE.DERIVATIVE"));
		AssetIdentifier[] source = { ids[0] };
		try
		{
			// No asset is locked yet, so this call has to throw BaseTeamsException; the empty
			// catch below is the passing path.
			bean.createOrUpdateAssetLinks(source, new Link[] { link }, session);
			fail("a link was made from an asset that is not locked");
		}
		catch (BaseTeamsException expected)
		{
		}

		// Only after this lock of both assets may the identical create call go through.
		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(ids, session);
		bean.createOrUpdateAssetLinks(source, new Link[] { link }, session);
		Link[] from = bean.retrieveAllLinksFromSourceAssets(source, session);
		assertEquals(1, from.length);
		assertEquals(ids[1].asString(), from[0].getLinkDestinationId().asString());
		Link[] reciprocal = bean.retrieveAllLinksFromSourceAssets(new AssetIdentifier[] { ids[1] }, session);
		// The reciprocal's type is the link type's identifier with " OF" appended, and it points
		// back at ids[0].
		assertEquals("ELDANEX.LINKTYPE.DERIVATIVE OF", reciprocal[0].getLinkTypeId().asString());
		assertEquals(ids[0].asString(), reciprocal[0].getLinkDestinationId().asString());

		// Removal is asked for the source asset only, and the check that follows reads only that
		// side.
		bean.removeLinksByLinkTypeForAssets(source, new TeamsIdentifier[] { link.getLinkTypeId() }, session);
		assertEquals(0, bean.retrieveAllLinksFromSourceAssets(source, session).length);
	}
}
