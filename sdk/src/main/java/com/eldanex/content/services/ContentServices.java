/*
 * Client-side singleton facade over the remote content bean. Each public method first looks up the
 * ContentService interface through EjbJndiUtil under the name ContentBean. It then forwards its
 * arguments unchanged and returns the server's answer, so nothing is held between calls except the
 * facade instance. Only four of the service's methods are exposed here.
 */
package com.eldanex.content.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.AssetContentType;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.ContentStorageProvider;
import com.eldanex.content.ContentStorageType;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Client facade of the content service: looks the bean up through JNDI and calls it.
 */
public class ContentServices {

	/**
	 * Created lazily by getInstance, which is synchronized, so two threads cannot build two
	 * instances.
	 */
	private static ContentServices instance;

	private ContentServices() {
	}

	/** Returns the facade. */
	public static synchronized ContentServices getInstance() {
		if (instance == null)
			instance = new ContentServices();
		return instance;
	}

	/**
	 * Called for every forwarded request. A BaseTeamsException from the lookup reaches the caller
	 * before the server is contacted.
	 */
	private ContentService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("ContentBean", ContentService.class);
	}

	/** Calls retrieveExtensionsForMimeType on the server. */
	public List<String> retrieveExtensionsForMimeType(String mimeType, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveExtensionsForMimeType(mimeType, session);
	}

	/** Calls retrieveAllMimeTypes on the server. */
	public MimeTypes retrieveAllMimeTypes(SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAllMimeTypes(session);
	}

	/** Calls retrieveNamedContentAreas on the server. */
	public Map<String, String> retrieveNamedContentAreas(SecuritySession session) throws BaseTeamsException {
		return getService().retrieveNamedContentAreas(session);
	}

	/** Calls computeAssetChecksumAndStore on the server. */
	public void computeAssetChecksumAndStore(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
		getService().computeAssetChecksumAndStore(assetIds, session);
	}

}
