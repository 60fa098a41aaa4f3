/*
 * Hibernate data access for lightboxes and their element rows, used through one shared instance.
 * Each method takes the current request's StorageContext and works on its Hibernate session, so
 * the caller owns the transaction scope. Reads run named queries or a built HQL join. Writes stamp
 * the lightbox's update date, batch-save or batch-delete element rows, then update, flush and
 * refresh the lightbox so the returned entity matches the database. clearLightbox calls
 * getLightboxElements and getLightboxById before it deletes anything.
 */
package com.eldanex.server.lightbox.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class LightboxStorageManager {
	
    private static final Log log = LogFactory.getLog(LightboxStorageManager.class);
    
    /**
     * Created when the class loads. The class has only static final fields, so this one instance
     * is shared by all callers.
     */
    private static final LightboxStorageManager _instance = new LightboxStorageManager();

    /**
     * Names of queries defined in the Hibernate mappings. Each name must match a mapped query, or
     * getNamedQuery fails at runtime.
     */
    private static final String RETRIEVE_LIGHTBOX_BY_NAME_QUERY = "com.eldanex.server.lightbox.entity.LightboxStorageManager.RETRIEVE_LIGHTBOX_BY_NAME";
    private static final String RETRIEVE_LIGHTBOX_BY_USER_ID_QUERY = "com.eldanex.server.lightbox.entity.LightboxStorageManager.RETRIEVE_LIGHTBOX_BY_USER_ID";
    private static final String RETRIEVE_LIGHTBOX_BY_LBOX_ID_QUERY = "com.eldanex.server.lightbox.entity.LightboxStorageManager.RETRIEVE_LIGHTBOX_BY_LBOX_ID";
    private static final String RETRIEVE_LIGHTBOX_ELEMENTS_QUERY = "com.eldanex.server.lightbox.entity.LightboxStorageManager.GET_LIGHTBOX_ELEMENTS";
	
	//Static initialization block
	//On MS SQL server the database login user is read; for other
	// databases the user stays null
	private static final String DB_USER;
	/**
	 * Runs once at class load, so DB_USER is fixed for the life of the class. If the login data
	 * cannot be read, the failure is logged and DB_USER is left null instead of failing class
	 * initialisation.
	 */
	static 
	{
		String dbUser;
		if (DatabaseConfiguration.DatabaseType.SQLServer.equals(
				DatabaseConfiguration.DB_TYPE))
		{
			try
			{
				dbUser = DatabaseLoginData.getDatabaseLoginData().getUser();
			}
			catch (BaseTeamsException bte)
			{
				log.warn("Unable to read DB login data: " + bte.getDebugMessage());
				LogUtils.logException(bte);
				dbUser = null;
			}
		}
		else
		{
			dbUser = null;
		}
		DB_USER = dbUser;
	}

    private LightboxStorageManager() {
    }

    public static final LightboxStorageManager getInstance() {
        return _instance;
    }
        
    /**
     * Get user default lightbox
     *
     * @param userId
     * @param context
     * @return the default lightbox of the user
     * @throws BaseTeamsException
     */
    public LightboxEntity getDefaultLightboxByUser(UserIdentifier userId, StorageContext context)
            throws BaseTeamsException {

        Session hibernateSession = context.getHibernateSession();

        Query query = hibernateSession.getNamedQuery(RETRIEVE_LIGHTBOX_BY_NAME_QUERY);
        query.setParameter("userId", userId);
        query.setParameter("name", LightboxConstants.DEFAULT_LIGHTBOX_NAME);
        
        // uniqueResult returns null when the user has no lightbox with the default name, and
        // throws if more than one row matches.
        return (LightboxEntity)query.uniqueResult();
    }

    /**
     * Get user lightbox list
     *
     * @param userId
     * @param context
     * @return List<LightboxEntity>
     * @throws BaseTeamsException
     */
    public List<LightboxEntity> getLightboxListByUser(UserIdentifier userId, StorageContext context)
            throws BaseTeamsException {

        Session hibernateSession = context.getHibernateSession();

        Query query = hibernateSession.getNamedQuery(RETRIEVE_LIGHTBOX_BY_USER_ID_QUERY);
        query.setParameter("userId", userId);
        
        // Returns Hibernate's list as is, which is empty rather than null when the user owns no
        // lightboxes.
        return query.list();
    }

    /**
     * Retrieves a lightbox by its id and user
     * 
     * @param lboxId
     * @param userId
     * @param context
     * @return the lightbox, or null if none matches
     * @throws BaseTeamsException
     */
    public LightboxEntity getLightboxById(TeamsNumberIdentifier lboxId, UserIdentifier userId, StorageContext context)
    	throws BaseTeamsException {
  	
    	Session hibernateSession = context.getHibernateSession();
    	
    	Query query = hibernateSession.getNamedQuery(RETRIEVE_LIGHTBOX_BY_LBOX_ID_QUERY);
    	query.setParameter("lboxId", lboxId);
    	// Both the id and the user must match, so a lightbox owned by another user comes back as
    	// null, as if it did not exist.
    	query.setParameter("userId", userId);
    	
    	return (LightboxEntity)query.uniqueResult();
    }    
    
    /**
     * Create lightbox
     */
    public LightboxEntity createLightbox(UserIdentifier userId, String name, String description,
                                            StorageContext context)  throws BaseTeamsException {

        Lightbox lightbox = new Lightbox();
        LightboxEntity lightboxEntity = new LightboxEntity();
        Session hiberSession = context.getHibernateSession();
        
        try {
            Date now = new Date();
            // Declared final so the anonymous Work below can write the sequence value into this
            // mutable holder.
            final TeamsNumberIdentifier lightboxId = new TeamsNumberIdentifier(Long.valueOf(0));
            hiberSession.doWork( 
                    new Work()  {
                         public void execute(Connection connection) throws SQLException {
                        	 long id = 0;
							try {
								// Work.execute may throw only SQLException. The checked
								// BaseTeamsException is therefore wrapped in an unchecked
								// HibernateException, which the catch below turns back into a
								// BaseTeamsException.
								id = SequenceUtil.getNextValueInSequence("SYS_SEQ", connection);
							} catch (BaseTeamsException ex) {
								throw new HibernateException(ex);
							}
                        	 lightboxId.setTeamsNumberId(id);
                         }
                    });

            lightbox.setId(lightboxId);            
            lightbox.setUserId(userId);
            lightbox.setUpdateDate(now);
            lightbox.setName(name);
            lightbox.setDescription(description);
            
            // The entity's own id and the Lightbox's id get the same sequence value.
            lightboxEntity.setId(lightboxId.asLong());
            lightboxEntity.setLightbox(lightbox);
            
            hiberSession.save(lightboxEntity);
            // Flushing runs the insert now, so database errors come up inside this try and become
            // a BaseTeamsException.
            hiberSession.flush();
            
            return lightboxEntity;
            
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.lightbox.database.error",
                    "Database error.", e);
        }
    }
    
    /**
     * Remove all elements from lightbox
     *
     */
    public LightboxEntity clearLightbox(TeamsNumberIdentifier lightboxId, UserIdentifier userId, StorageContext context)  throws BaseTeamsException {
    	
    	// Elements are read with the default sort, no offset and FETCH_ALL_ASSETS as the count.
    	// This query filters by lightbox id only, not by user.
    	List<LightboxElementEntity> elements = this.getLightboxElements(lightboxId, null, true, 0, LightboxConstants.FETCH_ALL_ASSETS, context);
    	
        LightboxEntity lightboxEntity = this.getLightboxById(lightboxId, userId, context);
        // If the lightbox does not belong to userId, this throws before any element is deleted.
        if (lightboxEntity == null) {
            throw new BaseTeamsException("message.error.lightbox.database.error",
                    "Lightbox not found.");
        }
        Session hiberSession = context.getHibernateSession();

        try {
            Date now = new Date();
            lightboxEntity.getLightbox().setUpdateDate(now);
            
            // Element rows are deleted first, then the lightbox row is updated with its new date.
            // Flush writes both changes, and refresh reloads the entity from the database.
            HibernateUtil.batchDeleteEntities(elements, hiberSession);
            
            hiberSession.update(lightboxEntity);
            hiberSession.flush();
            hiberSession.refresh(lightboxEntity);
            return lightboxEntity;
            
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.lightbox.database.error",
                    "Database error.", e);
        } 
    }

    /**
     * Get all lightbox elements
     *
     */
    public List<LightboxElementEntity> getLightboxElements(TeamsNumberIdentifier lightboxId,
                                                           String sortField,
                                                           boolean isAscending, 
                                                           int startIndex,
                                                           int count,
                                                           StorageContext context) throws BaseTeamsException {

        Session hibernateSession = context.getHibernateSession();
        Query query = null;
        StringBuilder queryString = new StringBuilder();
        queryString.append("select els  from " +
                           "com.eldanex.server.lightbox.entity.LightboxElementEntity els" );
        queryString.append(", com.eldanex.server.uoi.entity.UoiEntity uoi");
        queryString.append(" where ( els." + "lboxId = :lboxId AND els.elementId = uoi.id)");

        // Only a plain property path may be placed into the order by clause
        if (sortField == null || !sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
        	// Sorts by uoi.name
            sortField = "name";  
        }
        
        // sortField is pasted into the HQL text, which is why it is checked against the pattern
        // above. For example, null or "name desc" fails the pattern and becomes "name", giving
        // "order by uoi.name".
        queryString.append(" order by uoi." + sortField);
        
        if (isAscending)
            queryString.append(" asc ");
        else
            queryString.append(" desc ");
        
    	query = hibernateSession.createQuery(queryString.toString());
        // Only the lightbox id is bound as a parameter. The inner join on uoi.id keeps only those
        // elements whose asset has a matching UoiEntity row.
        query.setParameter("lboxId", lightboxId);

        // A startIndex of 0 or below means no offset, and a count of 0 or below means no limit, so
        // (0, 0) returns every element.
        if (startIndex > 0)
            query.setFirstResult(startIndex);

        if (count > 0)
            query.setMaxResults(count);
        
        return query.list();
    }

    
    /**
     * Adds one or more assets to a lightbox
     * 
     * @param lboxEntity
     * @param elements List<LightboxElementEntity>
     * @param context
     * @throws BaseTeamsException
     */
    public void addLightboxElements(LightboxEntity lboxEntity, List<LightboxElementEntity> elements,
    							     StorageContext context) throws BaseTeamsException {
       Session hiberSession = context.getHibernateSession();

       try 
       {
    	   Date now = new Date();
    	   lboxEntity.getLightbox().setUpdateDate(now);
    	   
    	   // Elements are saved before the lightbox update so that one flush writes both. Refresh
    	   // then reloads lboxEntity from the database.
    	   HibernateUtil.batchSaveEntities(elements, hiberSession);    	   
    	   hiberSession.update(lboxEntity);
    	   hiberSession.flush();
    	   hiberSession.refresh(lboxEntity);
    	   
       } catch (HibernateException e) {

           throw new BaseTeamsException("message.error.lightbox.database.error",
                   "Database error.", e);
       }
    }
    
    /**
     * Removes one or more assets from a lightbox
     * 
     * @param lboxEntity
     * @param elements List<LightboxElementEntity> to be deleted
     * @param context
     * @throws BaseTeamsException
     */
    public void deleteLightboxElements(LightboxEntity lboxEntity, List<LightboxElementEntity> elements,
				     StorageContext context) throws BaseTeamsException {
    	
    	Session hiberSession = context.getHibernateSession();
    	
    	try 
    	{
    		Date now = new Date();
    		lboxEntity.getLightbox().setUpdateDate(now);
    		// Uses the same order as addLightboxElements: delete the rows, update the lightbox
    		// date, flush, then refresh. A HibernateException at any step becomes a
    		// BaseTeamsException.
    		HibernateUtil.batchDeleteEntities(elements, hiberSession);
    		hiberSession.update(lboxEntity);
    		hiberSession.flush();
    		hiberSession.refresh(lboxEntity);
    	} catch (HibernateException e) {

    		throw new BaseTeamsException("message.error.lightbox.database.error",
    		"Database error.", e);
    	}
    }  
    
}
