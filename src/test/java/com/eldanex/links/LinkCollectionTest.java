/*
 * Builds a LinkCollection for asset A1 and adds one link in each direction, checks that a link not
 * touching A1 is refused, and checks that a cloned Link can be changed without affecting the
 * original.
 */
package com.eldanex.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

/**
 * A link collection files each link by its direction from the collection's asset, which is what the
 * import's check-in link merge and the asset retrieval rely on.
 */
public class LinkCollectionTest
{
	/**
	 * ASSET is the collection's own asset; OTHER is at the far end of each link.
	 */
	private static final AssetIdentifier ASSET = new AssetIdentifier("A1");
	private static final AssetIdentifier OTHER = new AssetIdentifier("A2");

	@Test
	public void linksAreFiledByDirectionAndFoundByTheirSourceAndType()
	{
		// The collection is keyed by a TeamsIdentifier with the same text as ASSET, and links
		// built from ASSET are accepted as touching it.
		LinkCollection links = new LinkCollection(new TeamsIdentifier("A1"));
		assertTrue(links.isEmpty());
		links.addLink(new Link(ASSET, OTHER, LinkTypeConstants.DERIVATIVE_LINK_TYPE_ID));
		links.addLink(new Link(OTHER, ASSET, LinkTypeConstants.PROJECT_INCLUDES_ASSET_LINK_TYPE_ID));

		// A link starting at ASSET is filed as from source, and a link ending at ASSET as to
		// source. The to-source lookup matches both the far asset and the link type.
		assertEquals(1, links.getAllLinksFromSource().length);
		assertEquals(1, links.getAllLinksToSource().length);
		assertTrue(links.containsLinkToSource(OTHER, LinkTypeConstants.PROJECT_INCLUDES_ASSET_LINK_TYPE_ID));
		assertFalse(links.containsLinkToSource(OTHER, LinkTypeConstants.DERIVATIVE_LINK_TYPE_ID));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aLinkThatDoesNotTouchTheAssetIsRefused()
	{
		// Neither end of this link is ASSET, so addLink throws IllegalArgumentException.
		new LinkCollection(ASSET).addLink(new Link(OTHER, new AssetIdentifier("A3"), LinkTypeConstants.DERIVATIVE_LINK_TYPE_ID));
	}

	@Test
	public void aClonedLinkHasAnIdentifierOfItsOwn()
	{
		Link link = new Link(ASSET, OTHER, LinkTypeConstants.DERIVATIVE_LINK_TYPE_ID);
		Link copy = link.clone();
		// Changing the copy's source leaves the original's source at ASSET, and the copy keeps the
		// link type held in the original's link id.
		copy.setLinkSourceId(new AssetIdentifier("A9"));
		assertEquals(ASSET, link.getLinkSourceId());
		assertEquals(link.getLinkId().getLinkTypeId(), copy.getLinkTypeId());
	}
}
