/*
 * A lazily created singleton that passes each call on to the remote MetadataAdminService. Every
 * public method calls getService anew, so this class keeps no service reference between calls.
 * Arguments and results pass through unchanged, and a BaseTeamsException from either the lookup or
 * the call reaches the caller.
 */
package com.eldanex.metadata.admin.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.interfaces.MetadataAdminService;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of the metadata administration service: looks MetadataAdminBean up through JNDI and
 * calls it.
 */
public class MetadataAdminServices {

	private static MetadataAdminServices instance;

	private MetadataAdminServices() {
	}

	/**
	 * Synchronized, so callers racing on the first call still end up sharing one instance.
	 */
	public static synchronized MetadataAdminServices getInstance() {
		if (instance == null) {
			instance = new MetadataAdminServices();
		}
		return instance;
	}

	/**
	 * Looked up by bean name and interface class on every call; nothing is cached in this class.
	 */
	private MetadataAdminService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("MetadataAdminBean", MetadataAdminService.class);
	}

	public MetadataConfiguration retrieveMetadataConfiguration(SecuritySession session, boolean forceLoadFromDB,
			boolean loadDomainValues) throws BaseTeamsException {
		return getService().retrieveMetadataConfiguration(session, forceLoadFromDB, loadDomainValues);
	}

	public void saveMetadataWorkInProgress(String xmlData, SecuritySession session) throws BaseTeamsException {
		getService().saveMetadataWorkInProgress(xmlData, session);
	}
}
