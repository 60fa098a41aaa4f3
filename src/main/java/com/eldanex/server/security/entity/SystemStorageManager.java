/*
 * Reads and writes system parameter rows through the Hibernate session held by the caller's
 * StorageContext. A named query yields the delimiter used for duplicate user/organization names.
 * Two Criteria lookups over SystemParametersEntity match on the category and name of the wrapped
 * SystemParameters: one updates or inserts a value, the other reads it. Hibernate failures are
 * passed to throwHibernateException from the base class. The manager keeps no per-call state, so
 * the instance from getInstance can be reused by every caller.
 */
package com.eldanex.server.security.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.SystemParameters;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

/**
 * Manager for operations involving system parameters.
 * 
 */
public final class SystemStorageManager extends BaseSecurityStorageManager {

    private static final Log log = LogFactory.getLog(SystemStorageManager.class);

    private static final SystemStorageManager _instance = new SystemStorageManager();

    /**
     * Name of the Hibernate named query that is looked up in the session's mappings; its first
     * result row is taken as the delimiter.
     */
    private static final String GET_DUP_USER_ORG_DELIM = 
        "com.eldanex.server.security.entity.SystemStorageManager.GET_DUP_USER_ORG_DELIM";

    /**
     * Returns the singleton instance.
     * 
     * @return the singleton instance
     */
    public static final SystemStorageManager getInstance() {
        return _instance;
    }

    public String retrieveDupUserOrgDelimFromSysParams(StorageContext context)
        throws BaseTeamsException {

        log.debug(">>>retrieveDupUserOrgDelimFromSysParams");

        // Default returned when the query yields no rows, so an empty result gives "//".
        String delimValue = "//";

        org.hibernate.Session hibersession = context.getHibernateSession();
        
        try{
            Query query = hibersession.getNamedQuery(GET_DUP_USER_ORG_DELIM);
        
            List list = query.list();
        
            if(list != null && list.size() != 0) {

                delimValue = (String)list.get(0);
            }

            log.debug("<<<retrieveDupUserOrgDelimFromSysParams returning " 
                + delimValue);

            return delimValue;
        } catch (HibernateException e) {
            // The return of null below is reached only if throwHibernateException returns instead
            // of throwing.
            throwHibernateException(e);
        }
        return null;
    }


    /**
     * Updates the system parameters. If a record already exists, it updates
     * the value. If not, it inserts a new record. If something goes wrong, 
     * exception thrown.
     * 
     * @param parms System Parameters to save.
     * @param context
     * @param session The current session.
     * @throws BaseTeamsException
     */
    public void updateSystemParameters(
            SystemParameters parms, StorageContext context, SecuritySession session)
    throws BaseTeamsException {

        log.debug(">>>UpdateSystemParameters");

        org.hibernate.Session hibersession = context.getHibernateSession();

        try{
            Criteria criteria = hibersession.createCriteria(SystemParametersEntity.class);
            // The property paths go through the entity's systemParameters property, so category
            // and name are matched on the wrapped object. If several rows match, only the first is
            // updated.
            List entities = criteria.add(Expression.eq("systemParameters.category", parms.getCategory()))
                    .add(Expression.eq("systemParameters.name", parms.getName()))
                    .list();

            if(entities != null && entities.size() != 0) {

                // Updating a row.
                SystemParametersEntity entity = (SystemParametersEntity) entities.get(0);
                // The entity was loaded by this session, so changing its value is enough; the
                // flush below writes the change without a save call.
                entity.setValue(parms.getValue());

            } else {

                // Inserting a new row.
                SystemParametersEntity entity = new SystemParametersEntity(parms);
                // The new entity wraps the caller's parms object itself, so the saved row carries
                // category, name and value exactly as given.
                hibersession.save(entity);
            }

            // Flushing inside the try sends the insert or update now, so database errors surface
            // here as HibernateException and get converted.
            hibersession.flush();

        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        log.debug("<<<UpdateSystemParameters");
    }


    /**
     * Queries the system parameters table for the value for the category
     * and parameter name.
     * 
     * @throws BaseTeamsException
     */
    public String querySystemParameters(String category, String name, StorageContext context, SecuritySession session)
    throws BaseTeamsException {

        // Caches the debug check so the message concatenation is skipped when debug logging is
        // off.
        boolean isDebugEnabled = log.isDebugEnabled();

        if(isDebugEnabled) {
            log.debug(">>>QuerySystemParameters");
            log.debug("Querying system_parameters for Category [" + category +
                    "] and Name [" + name + "].");
        }

        org.hibernate.Session hibersession = context.getHibernateSession();

        String returnValue = null;
        try{
            Criteria criteria = hibersession.createCriteria(SystemParametersEntity.class);
            List entities = criteria.add(Expression.eq("systemParameters.category", category))
                    .add(Expression.eq("systemParameters.name", name))
                    .list();

            if(entities != null && entities.size() > 0) {
                SystemParametersEntity entity = (SystemParametersEntity) entities.get(0);
                returnValue = entity.getValue();
                if(isDebugEnabled)
                    log.debug("Found Value [" + returnValue + "].");

            } else {

                if(isDebugEnabled) {
                    log.debug("Did not find system_parameters Value for Category ["
                             + category + "] and Name [" + name + "].");
                }
            }

        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        log.debug("<<<QuerySystemParameters");

        // Null when no row matches the category and name. Otherwise this is the first match's
        // value, which may itself be null.
        return returnValue;
    }
}
