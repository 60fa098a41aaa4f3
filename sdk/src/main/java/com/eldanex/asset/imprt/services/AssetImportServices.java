/*
 * A process-wide singleton facade over the remote asset import bean. Each public method looks the
 * bean up through EjbJndiUtil under "AssetImportBean". It then forwards its arguments unchanged
 * and returns the server's result as is. A failed lookup or call reaches the caller as
 * BaseTeamsException.
 */
package com.eldanex.asset.imprt.services;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.ImportJobStatus;
import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.workflow.ProjectIdentifier;
import java.util.List;

/**
 * Client facade of the asset import service: looks the bean up through JNDI and calls it.
 */
public class AssetImportServices {

	/**
	 * Created on the first getInstance call; the method is synchronized, so concurrent first calls
	 * still create only one instance.
	 */
	private static AssetImportServices instance;

	private AssetImportServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetImportServices getInstance() {
		if (instance == null)
			instance = new AssetImportServices();
		return instance;
	}

	private AssetImportService getService() throws BaseTeamsException {
		// Runs on every call, because the facade holds no cached reference to the remote service.
		return EjbJndiUtil.lookupRemote("AssetImportBean", AssetImportService.class);
	}

	/** Calls submitImportJob on the server. */
	public AssetImportResult submitImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
		return getService().submitImportJob(job, session);
	}

	/** Calls performLegacyImportJob on the server. */
	public AssetImportResult performLegacyImportJob(ImportJob job, SecuritySession session) throws BaseTeamsException {
		return getService().performLegacyImportJob(job, session);
	}

	/** Calls createImportJob on the server. */
	public ImportJob createImportJob(SecuritySession session) throws BaseTeamsException {
		return getService().createImportJob(session);
	}

}
