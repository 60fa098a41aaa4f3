package com.eldanex.server.analytics.entity;

import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.container.entity.AbstractStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Single shared storage manager for analytics events. It adds batch save and legacy-filtered
 * retrieval to the inherited operations.
 */
public class AnalyticsEventStorageManager extends AbstractStorageManager<AnalyticsEvent> {

	/**	 The logger */
    private static final Log log = LogFactory.getLog(AnalyticsEventStorageManager.class);
    
    /** The instance of this storage manager. */
    private static final AnalyticsEventStorageManager _instance = new AnalyticsEventStorageManager();

    /**
     * Retrieves the instance of the storage manager.
     * @return The storage manager instance.
     */
    public static final AnalyticsEventStorageManager getInstance() {
        return _instance;
    }

    /** Constructor. */
    private AnalyticsEventStorageManager() {
        super(AnalyticsEvent.class);
    }
    
    /**
     * Saves or Updates the list of entities that is passed.
     * @param eventList the list of entities to be updated
     * @param context the storage context containing the DB session
     * @throws BaseTeamsException 
     */
    public void saveOrUpdateList(List<AnalyticsEvent> eventList, StorageContext context) throws BaseTeamsException {
        log.debug("attaching dirty Container instance");
        try {
        	// The whole list goes through one batch call on the context's session. Runtime
        	// failures are logged and then rethrown unchanged, so the caller still sees the
        	// original exception.
        	HibernateUtil.batchSaveOrUpdateEntities(eventList, context.getHibernateSession());
            log.debug("attach successful");
        } catch (RuntimeException re) {
            log.error("attach failed", re);
            throw re;
        }
    }
    
    /**
     * Retrieves all analytics event from table and filter the legacy value.
     * @param includeLegacyEvents {@code true} to retrieve only legacy events, {@code false} to retrieve only non-legacy events
     * @param context the storage context containing the DB session
     * @return the filtered analytics events
     * @throws BaseTeamsException
     */
    public List<AnalyticsEvent> retrieveAllFiltered(boolean includeLegacyEvents, StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();		
		
		Criteria cr = session.createCriteria(AnalyticsEvent.class);
		
		// Check legacy field. We assume if legacy is not set (hasn't value) it means 'false' as false is failback value.
		if (!includeLegacyEvents) {
			// A null legacy column counts as non-legacy. Without the isNull branch, rows that
			// never had legacy set would appear in neither result.
			cr.add(Restrictions.or( Restrictions.eq("legacy", includeLegacyEvents), Restrictions.isNull("legacy") ));
		} else {
			// Only rows explicitly marked legacy match. Null rows are left out here.
			cr.add( Restrictions.eq("legacy", includeLegacyEvents) );
		}

		return cr.list();
		
    }
    

}
