package com.eldanex.server.links.legacy.util;

import com.eldanex.links.Link;
import com.eldanex.server.links.entity.LinkEntity;

import evsara.uoi.engine.LinkData;

/**
 * Utilities for producing the legacy LinkData structure from link entities,
 * for interchange with the old data infrastructure.
 *  
 */
public final class LegacyLinksUtil
{
	
	public static final String DEFAULT_SRC_TYPE = "UOI";
	public static final String DEFAULT_DEST_TYPE = "UOI";
	
	/**
	 * Produces a LinkData instance copy of the given LinkEntity object.
	 * 
	 * @param linkEntity
	 * @return
	 */
	public static LinkData createLinkDataFromLinkEntity(LinkEntity linkEntity)
	{
		Link link = linkEntity.getLink();
						
		LinkData ret = new LinkData();
		
		//BOTH ENDS OF THE LINK ARE UOIS
		ret.setDestType(DEFAULT_DEST_TYPE);
		ret.setSrcType(DEFAULT_SRC_TYPE);
		
		String latest = (link.getFollowLatestVersionOfDestination() ? "Y" : "N");
		ret.setLatestVersion(latest);
		
		ret.setLinkType(link.getLinkTypeId().asString());
		ret.setDestValue(link.getLinkDestinationId().asString());
		ret.setSeqNum(link.getSequence());
		
		return (ret);
	}
}
