package com.eldanex.server.branding.entity;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.security.entity.UserGroupBrandingEntity;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Singleton that persists brandings and user group brandings through the Hibernate session of the
 * caller's StorageContext; most methods flush and wrap HibernateException in BaseTeamsException
 * with the common database error key.
 */
public class BrandConfigurationStorageManager
{
    /** Sequence used to generate entity IDs */
    private static final String SYS_SEQ = "SYS_SEQ";
    
    private static final Log log = LogFactory.getLog(BrandConfigurationStorageManager.class);

    /** NamedQuery identifier used to look up all the Branding entries (including 'default' skin), */
    private static final String RETRIEVE_ALL_BRANDING = "com.eldanex.server.branding.entity.BrandConfigurationStorageManager.RETRIEVE_ALL_BRANDING";
    
   /** NamedQuery identifier used to look up Branding entries by user group id,  */
    private static final String RETRIEVE_BRANDING_FOR_USER_GROUP = "com.eldanex.server.branding.entity.BrandConfigurationStorageManager.RETRIEVE_BRANDING_FOR_USER_GROUP";

   /** NamedQuery identifier used to delete user group branding entries by user group id,  */
    private static final String DELETE_USER_GROUP_BRANDING_FOR_GROUP = "com.eldanex.server.branding.entity.BrandConfigurationStorageManager.DELETE_USER_GROUP_BRANDING_FOR_GROUP";

    
    /** NamedQuery identifier used to look up user group branding entries by user group ids,  */
    private static final String RETRIEVE_USER_GROUP_BRANDINGS_FOR_GROUPS = "com.eldanex.server.branding.entity.BrandConfigurationStorageManager.RETRIEVE_USER_GROUP_BRANDINGS_FOR_GROUPS";


    /** NamedQuery identifier used to look up Branding entries by user group ids,  */
    private static final String RETRIEVE_BRANDINGS_FOR_USER_GROUPS = "com.eldanex.server.branding.entity.BrandConfigurationStorageManager.RETRIEVE_BRANDINGS_FOR_USER_GROUPS";


    /**
     * Created eagerly at class load and has no fields of its own, so every caller shares this one
     * stateless instance.
     */
    private static final BrandConfigurationStorageManager instance = new BrandConfigurationStorageManager();
    
    private BrandConfigurationStorageManager(){}
    
    public final static BrandConfigurationStorageManager getInstance()
    {
            return instance;
    }
    
    /**
     * method used to add a new branding configuration
     * 
     * @param aBranding
     * 		  branding
     * @param storageContext
     * 		  storageContext
     * @return TeamsIdentifier
     * @throws BaseTeamsException 
     */
    public TeamsIdentifier addBranding(Branding aBranding, StorageContext storageContext) throws BaseTeamsException
    {
        
        BrandConfigurationEntity brandConfigEntity = new BrandConfigurationEntity();
        
        brandConfigEntity.setBranding(aBranding);
        
        String sequenceName = SYS_SEQ;
        // The id comes from the database sequence over the caller's JDBC connection rather than
        // from Hibernate, so it is known before the save and can be set on both objects.
        long setIdLong = SequenceUtil.getNextValueInSequence(sequenceName, storageContext.getJDBCConnection());
        TeamsNumberIdentifier id = new TeamsNumberIdentifier(setIdLong);

        // The caller's Branding is changed here; after this call it carries the new id as well as
        // the entity does.
        aBranding.setId(id);
        brandConfigEntity.setId(id);
        
        
        Session session = storageContext.getHibernateSession();
        
        if(log.isDebugEnabled()) 
            log.debug("Adding new branding." + ToStringBuilder.reflectionToString(brandConfigEntity));
                
        try 
        {
                // Saves the Current Branding.
                session.save(brandConfigEntity);
                // Flushing forces the insert now, so a constraint or database failure surfaces
                // inside this try and is wrapped instead of appearing at a later commit.
                session.flush();
        }
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }
        
        // Same id instance that was set on aBranding above.
        return brandConfigEntity.getId();
    }

    /**
     * method used to update branding configuration
     * 
     * @param aBranding
     * 		  branding
     * @param storageContext
     * 		  storageContext
     * @throws BaseTeamsException 
     */
    public void updateBranding(Branding aBranding, StorageContext storageContext)  throws BaseTeamsException
    {
        // aBranding must already carry the id from addBranding; session.load finds the row by that
        // id.
        Session session = storageContext.getHibernateSession();

        if(log.isDebugEnabled()) 
            log.debug("Updating branding." + ToStringBuilder.reflectionToString(aBranding));
        
        try 
        {
            // Load the Current Brand Config.
            BrandConfigurationEntity brandConfigEntity = session.load(BrandConfigurationEntity.class, aBranding.getId());
            // Update the Brand.
            brandConfigEntity.setBranding(aBranding);
            // Flushing the Session.
            session.flush();
            // The change reaches the database only through the flush; if no row has that id, load
            // or flush fails and surfaces as the wrapped database error.
            return;
        }
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }
    }
    
    /**
     * method used to delete a branding configuration
     * 
     * @param brandingId
     * 		  brandingId identifier
     * @param storageContext
     * 		  storageContext
     * @throws BaseTeamsException 
     */
    public void deleteBranding(TeamsIdentifier brandingId, StorageContext storageContext) throws BaseTeamsException
    {
        // session.load may give a proxy without reading the row; a missing id shows up only when
        // the delete or flush runs, and then is wrapped like any database error.
        Session session = storageContext.getHibernateSession();

        if(log.isDebugEnabled()) 
            log.debug("Deleteing branding." + ToStringBuilder.reflectionToString(brandingId));
        
        try 
        {
            // Load the Current Brand Config.
            BrandConfigurationEntity brandConfigEntity = session.load(BrandConfigurationEntity.class, brandingId);
            // Delete the Brand.
            session.delete(brandConfigEntity);
            // Flushing the Session.
            session.flush();
            return;
        }
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }
        
    }
    
    /**
     * method retrieves branding based on id
     * 
     * @param brandingId
     * 		  brand identifier
     * @param storageContext
     * 		  storageContext
     * @return branding
     * @throws BaseTeamsException 
     */
    public Branding retrieveBrandingById(TeamsIdentifier brandingId, StorageContext storageContext) throws BaseTeamsException
    {
        
        if(log.isDebugEnabled()) 
            log.debug("Retrieving Branding by id " + brandingId);
        
        // session.load may return a proxy, so an unknown id can fail only when getBranding is
        // called; that is still inside the try, hence the "No Branding Exists" message.
        Session session = storageContext.getHibernateSession();
        
        try 
        {
            // Load the Current Brand Config.
            BrandConfigurationEntity brandConfigEntity = session.load(BrandConfigurationEntity.class, brandingId);
            // Retrieve the loaded Branding 
            Branding branding = brandConfigEntity.getBranding();

            return branding;
        }
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "No Branding Exists or Error while Retrieve Branding", e);
        }
        
    }

    /**
     * method retrieves all brandings
     * 
     * @param storageContext
     * 		  storageContext
     * @return list of brandings
     * @throws BaseTeamsException 
     */
    public List<Branding> retrieveAllBrandings(StorageContext storageContext) throws BaseTeamsException
    {
        
        Session session = storageContext.getHibernateSession();
        List<BrandConfigurationEntity> brandConfigEntityList = null;
        Query query = null;
        List<Branding> brandList = null;
        
        try 
        {
            // get the named query from config file and execute it
            query = (Query)session.getNamedQuery(RETRIEVE_ALL_BRANDING);                
            // The named query is defined in the Hibernate mapping configuration under the
            // constant's fully qualified name, not in this class.
            brandConfigEntityList = query.list();
        } 
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }

        // Result is an empty list when nothing matches; the method returns null only if the query
        // itself returned null.
        if ((brandConfigEntityList != null) )
        {
                brandList = new ArrayList<Branding>();
                for (BrandConfigurationEntity entity: brandConfigEntityList)
                {
                    // Calls getName on each branding, so when debug is on, an entity with a null
                    // branding throws a NullPointerException here.
                    if(log.isDebugEnabled()) log.debug(
                            "Retrieved default Branding :" + entity.getBranding().getName());    
                    
                    brandList.add(entity.getBranding());
                }
        }
        else
            log.warn("No default Branding found.");
        
        return brandList;
    }

    /**
     * method used to add user group branding
     * 
     * @param aUserGroupBranding
     * 		  ugbranding
     * @param storageContext
     * 		  storageContext
     * @throws BaseTeamsException 
     */
    public void addUserGroupBranding(UserGroupBranding aUserGroupBranding, StorageContext storageContext) throws BaseTeamsException
    {
        // saveOrUpdate lets a mapping that is already persisted be updated rather than inserted
        // twice.
        UserGroupBrandingEntity ugbEntity = new UserGroupBrandingEntity(aUserGroupBranding);

        Session session = storageContext.getHibernateSession();

        try
        {
            session.saveOrUpdate(ugbEntity);
            session.flush();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }
        // Logged without an isDebugEnabled guard, so the message string is built on every call.
        log.debug("Successfully added user group branding " + ugbEntity.getUserGroupId()+" "+ugbEntity.getBrandingId());
        

    }
    
    /**
     * method used to delete a user group mapped branding configuration
     * 
     * @param userGroupId
     * 		  Long
     * @param storageContext
     * 		  storageContext
     * @throws BaseTeamsException 
     */
    public void deleteUserGroupBranding(Long userGroupId, StorageContext storageContext) throws BaseTeamsException
    {
        Session session = storageContext.getHibernateSession();
        Query query = null;
        // Stays -1 in the error log if getNamedQuery or executeUpdate fails before a count is
        // returned.
        int result = -1;
        
        try 
        {
            // A null userGroupId throws NullPointerException here, which this catch does not
            // handle.
            query = session.getNamedQuery(DELETE_USER_GROUP_BRANDING_FOR_GROUP).setLong("userGroupId", userGroupId.longValue());
            // Bulk delete that skips the session cache; result is the number of rows removed, 0
            // when the group had no branding.
            result = query.executeUpdate();
            
            if(log.isDebugEnabled()) 
                log.debug("Deleteing User Group branding." + ToStringBuilder.reflectionToString(userGroupId)+" status "+result);
            
            session.flush();
        }
        catch (HibernateException e) 
        {            
            // Database failures are logged and then wrapped like the other database errors.
            log.error("Error while deleteing User Group branding." + ToStringBuilder.reflectionToString(userGroupId)+" status "+result);          
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }
        
    }
    
    /**
     * method retrieves the branding mapped to a user group; if several match, the first one is used
     * 
     * @param aUserGroupId
     * 		  user group identifier
     * @param storageContext
     * 		  storageContext
     * @return branding
     * @throws BaseTeamsException 
     */
    public Branding retrieveBrandingByUserGroupId(Long aUserGroupId, StorageContext storageContext) throws BaseTeamsException
    {
        
        if(log.isDebugEnabled()) 
            log.debug("Retrieving Branding by user group id " + aUserGroupId);
        
        Session session = storageContext.getHibernateSession();
        Branding branding = null;
        Query query = null;

        
        try 
        {
            // A null aUserGroupId throws NullPointerException before the query runs.
            query = (Query)session.getNamedQuery(RETRIEVE_BRANDING_FOR_USER_GROUP).setLong("userGroupId", aUserGroupId.longValue());
            // Returns null when no branding is mapped to the group, and the method then returns
            // null.
            BrandConfigurationEntity entity = (BrandConfigurationEntity)query.uniqueResult();
            if(entity != null)
                branding = entity.getBranding();
        }
        catch (NonUniqueResultException e) 
        {
            // When several brandings match, the query is run again as a list and the first row is
            // used; the order depends on the named query's definition.
            query = (Query)session.getNamedQuery(RETRIEVE_BRANDING_FOR_USER_GROUP).setLong("userGroupId", aUserGroupId.longValue());
            BrandConfigurationEntity entity = (BrandConfigurationEntity)query.list().get(0);
            if(entity != null)
                branding = entity.getBranding();
        }
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }
        
        return branding;
    }

    /**
     * method retrieves all branding for a given list of user group Id
     * 
     * @param userGroupIds
     * 		  list of user group ids		  
     * @param storageContext
     * 		  storageContext
     * @return list of brandings
     * @throws BaseTeamsException 
     */
    public List<Branding> retrieveBrandingsForUserGroups(List<Long> userGroupIds, StorageContext storageContext) throws BaseTeamsException
    {
        
        Session session = storageContext.getHibernateSession();
        List<BrandConfigurationEntity> brandConfigEntityList = null;
        Query query = null;
        List<Branding> brandList = null;
        
        try 
        {
            // get the named query from config file and execute it
            query = (Query)session.getNamedQuery(RETRIEVE_BRANDINGS_FOR_USER_GROUPS).setParameterList("userGroupIds", userGroupIds); 
            brandConfigEntityList = query.list();
        } 
        catch (HibernateException e) 
        {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error", e);
        }

        if ((brandConfigEntityList != null) )
        {
                brandList = new ArrayList<Branding>();
                for (BrandConfigurationEntity entity: brandConfigEntityList)
                {
                    // The same debug text as retrieveAllBrandings, though these rows come from a
                    // user group filter.
                    if(log.isDebugEnabled()) log.debug(
                            "Retrieved default Branding :" + entity.getBranding().getName());    
                    
                    brandList.add(entity.getBranding());
                }
        }
        else
            log.warn("No default Branding found.");
        
        return brandList;
    }

    /**
     * This method retrieves User Group Branding for a collection of user groups.
     * 
     * @param userGroupIds
     * @param storageContext
     * @return
     * @throws BaseTeamsException
     */
    
    public List<UserGroupBranding> retrieveUserGroupBrandingsForGroupIds(List<Long> userGroupIds, StorageContext storageContext) throws BaseTeamsException
    {
        Session session = storageContext.getHibernateSession();
        List<UserGroupBrandingEntity> groupBrandingEntityList = null;
        Query query = null;
        List<UserGroupBranding> userGroupBrandings = null;

        try
        {
            // Returns UserGroupBranding mappings rather than the Brandings themselves; same
            // parameter rules as retrieveBrandingsForUserGroups.
            query = (Query) session.getNamedQuery(RETRIEVE_USER_GROUP_BRANDINGS_FOR_GROUPS).setParameterList("userGroupIds", userGroupIds);
            groupBrandingEntityList = query.list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                                         "Database error", e);
        }

        // On an empty result this returns an empty list; null is returned only if query.list
        // returned null.
        if ((groupBrandingEntityList != null))
        {
            userGroupBrandings = new ArrayList<UserGroupBranding>();
            for (UserGroupBrandingEntity entity : groupBrandingEntityList)
            {
                userGroupBrandings.add(entity.getUserGroupBranding());
            }
        }
        else
        {
            log.warn("No default user group branding found.");
        }

        return userGroupBrandings;
    }
}
