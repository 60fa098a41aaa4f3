/*
 * Gives client code one shared entry point to the asset content bean. getInstance lazily creates a
 * single facade, and each public method looks up the remote AssetContentService under the name
 * AssetContentBean and forwards its arguments unchanged. Only three of the service's operations
 * are exposed here.
 */
package com.eldanex.asset.content.services;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import java.io.File;
import java.util.List;

/**
 * Client facade of the asset content service: looks the bean up through JNDI and calls it.
 */
public class AssetContentServices {

	/**
	 * Set on the first getInstance call and reused afterwards.
	 */
	private static AssetContentServices instance;

	/**
	 * Private, so getInstance is the only way to obtain the facade.
	 */
	private AssetContentServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetContentServices getInstance() {
		// The null check and assignment run under the class lock taken by synchronized, so two
		// threads calling at once get the same instance.
		if (instance == null)
			instance = new AssetContentServices();
		return instance;
	}

	private AssetContentService getService() throws BaseTeamsException {
		// The lookup runs on every call and the proxy is not cached. A BaseTeamsException from the
		// lookup propagates out of the public method before the bean is called.
		return EjbJndiUtil.lookupRemote("AssetContentBean", AssetContentService.class);
	}

	/** Calls saveRenditionContentInfo on the server. */
	public void saveRenditionContentInfo(AssetIdentifier assetId, RenditionContentInfo renditionInfo, ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException {
		getService().saveRenditionContentInfo(assetId, renditionInfo, contentDataRequest, session);
	}

	/** Calls retrieveAssetContent on the server. */
	public AssetContentInfo retrieveAssetContent(AssetIdentifier assetId, AssetContentLoadRequest loadRequest, ContentDataRequest dataRequest, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAssetContent(assetId, loadRequest, dataRequest, session);
	}

	/** Calls retrieveRenditionContent on the server. */
	public RenditionContentInfo retrieveRenditionContent(AssetIdentifier assetId, RenditionLoadRequest loadRequest, ContentDataRequest dataRequest, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveRenditionContent(assetId, loadRequest, dataRequest, session);
	}

}
