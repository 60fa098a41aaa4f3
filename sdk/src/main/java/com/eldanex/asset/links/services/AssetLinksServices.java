/*
 * Acts as a client-side singleton facade. getInstance hands out one shared instance, and each
 * forwarded call first obtains the remote AssetLinksService through EjbJndiUtil and then passes
 * its arguments on unchanged.
 */
package com.eldanex.asset.links.services;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.links.DeleteLinks;
import com.eldanex.asset.links.interfaces.AssetLinksService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Client facade of the asset links service: looks the bean up through JNDI and calls it.
 */
public class AssetLinksServices {

	private static AssetLinksServices instance;

	private AssetLinksServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetLinksServices getInstance() {
		// Creates the instance lazily under the method's synchronized lock, so concurrent first
		// calls cannot create two instances.
		if (instance == null)
			instance = new AssetLinksServices();
		return instance;
	}

	private AssetLinksService getService() throws BaseTeamsException {
		// Looks the service up again on every call, so the facade holds no bean reference. A
		// lookup failure surfaces as BaseTeamsException before the forwarded method runs.
		return EjbJndiUtil.lookupRemote("AssetLinksBean", AssetLinksService.class);
	}

	/** Calls createOrUpdateLinksForAssets on the server. */
	public void createOrUpdateLinksForAssets(AssetIdentifier[] assetIds, Link[] links, SecuritySession session) throws BaseTeamsException {
		getService().createOrUpdateLinksForAssets(assetIds, links, session);
	}

}
