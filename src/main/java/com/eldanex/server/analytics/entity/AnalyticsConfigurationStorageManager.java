package com.eldanex.server.analytics.entity;

import com.eldanex.server.container.entity.AbstractStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single shared storage manager for analytics configuration entities. The private constructor
 * means getInstance is the only way to get it.
 */
public class AnalyticsConfigurationStorageManager extends AbstractStorageManager<AnalyticsConfigurationDataEntity> {
	/**	 The logger */
    private static final Log log = LogFactory.getLog(AnalyticsConfigurationStorageManager.class);
    
    /** The instance of this storage manager. */
    private static final AnalyticsConfigurationStorageManager _instance = new AnalyticsConfigurationStorageManager();

    /**
     * Retrieves the instance of the storage manager.
     * @return The storage manager instance.
     */
    public static final AnalyticsConfigurationStorageManager getInstance() {
        return _instance;
    }

    /** Constructor. */
    private AnalyticsConfigurationStorageManager() {
        // Binds the inherited storage operations to AnalyticsConfigurationDataEntity.
        super(AnalyticsConfigurationDataEntity.class);
    }

}
