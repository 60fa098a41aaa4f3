/*
 * A lazily created singleton that relays saves of work-in-progress mappings to the remote
 * MetadataConfigurationService: model-to-category maps and category-to-field maps. Each save calls
 * getService first, so the remote reference is looked up per call and never kept. The id, the
 * array and the isNew flag are handed over unchanged.
 */
package com.eldanex.metadata.admin.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.admin.interfaces.MetadataConfigurationService;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of the metadata configuration (work in progress) service: looks
 * MetadataConfigurationBean up through JNDI and calls it.
 */
public class MetadataConfigurationServices {

	/**
	 * Set once by getInstance under the class lock and never cleared afterwards.
	 */
	private static MetadataConfigurationServices instance;

	private MetadataConfigurationServices() {
	}

	public static synchronized MetadataConfigurationServices getInstance() {
		if (instance == null) {
			instance = new MetadataConfigurationServices();
		}
		return instance;
	}

	/**
	 * No caching here, so every save pays for its own lookup.
	 */
	private MetadataConfigurationService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("MetadataConfigurationBean", MetadataConfigurationService.class);
	}

	/**
	 * No checks are made here, so a null id or a null or empty array reaches the service exactly
	 * as given.
	 */
	public void saveModelCategoryMapWIP(SecuritySession session, String modelId, MetadataModelCategoryMap[] modelCategoryMap,
			boolean isNew) throws BaseTeamsException {
		getService().saveModelCategoryMapWIP(session, modelId, modelCategoryMap, isNew);
	}

	/**
	 * Mirrors saveModelCategoryMapWIP, keyed by a category id instead of a model id.
	 */
	public void saveCategoryFieldMapWIP(SecuritySession session, String categoryId, MetadataCategoryFieldMap[] categoryFieldMap,
			boolean isNew) throws BaseTeamsException {
		getService().saveCategoryFieldMapWIP(session, categoryId, categoryFieldMap, isNew);
	}
}
