package com.eldanex.server.analytics.entity;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.server.container.entity.AbstractStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single shared storage manager for data agent info. The private constructor means getInstance is
 * the only way to get it.
 */
public class AnalyticsDataAgentStorageManager extends AbstractStorageManager<AnalyticsDataAgentInfo> {
	/**	 The logger */
    private static final Log log = LogFactory.getLog(AnalyticsDataAgentStorageManager.class);
    
    /** The instance of this storage manager. */
    private static final AnalyticsDataAgentStorageManager _instance = new AnalyticsDataAgentStorageManager();

    /**
     * Retrieves the instance of the storage manager.
     * @return The storage manager instance.
     */
    public static final AnalyticsDataAgentStorageManager getInstance() {
        return _instance;
    }

    /** Constructor. */
    private AnalyticsDataAgentStorageManager() {
        // Binds the inherited storage operations to AnalyticsDataAgentInfo.
        super(AnalyticsDataAgentInfo.class);
    }

}
