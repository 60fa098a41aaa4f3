package com.eldanex.server.video;

import com.eldanex.asset.Asset;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;

import java.util.Map;

/**
 * <p>
 * This interface defines the API to be used to generate a video streaming URL.
 * </p>
 * 
 */
public interface StreamingUrlGenerator
{
	/**
	 * <p>
	 * This method will be used to generate the streaming URL of the specified
	 * asset.
	 * </p>
	 * 
	 * @param asset
	 *            The asset for which the streaming url is to be generated
	 * @param contentManagers
	 *            The content managers in the system
	 * 
	 */
	void generateUrl(Asset asset, Map<TeamsIdentifier, ContentManagerInfo> contentManagers, SecuritySession session);

}
