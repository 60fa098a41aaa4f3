package com.eldanex.server.branding.bean;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingEntity;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Handles all entity bean operations related to Branding.
 */
class BrandingStorageManager implements BrandingStorageManagerInterface
{
    /**
     * the name of a system table containing several integer sequences
     */
    private static final String SYS_SEQ = "SYS_SEQ";
    /**
     * The sequence table name is fixed; every new branding takes its id from this shared sequence.
     */
    private static final Log log = LogFactory.getLog(BrandingStorageManager.class);

    // Query names
    private static final String RETRIEVE_DEFAULT_BRANDING = BrandingStorageManager.class.getName() + ".RETRIEVE_DEFAULT_BRANDING";

    /**
     * Constructor.
     */
    BrandingStorageManager()
    {
    }

    /**
     * Sets the default branding.
     *
     * @param branding the default Branding
     * @param storageContext the StorageContext
     * @param securitySession the security context
     * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
     * database, security or persistent storage
     */
    @Override
    public void setDefaultBranding(Branding branding,
        StorageContext storageContext,
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        Session session = storageContext.getHibernateSession();
        // Reads the current default first so that its flag can be cleared and at most one default
        // stays flagged.
        Branding defaultBranding = retrieveDefaultBranding(storageContext, securitySession);
        // Compared with equals, so "same branding" follows Branding.equals and not object
        // identity.
        if (!branding.equals(defaultBranding))
        {
            // unset flag for old default Branding
            if (defaultBranding != null)
            {
                // Cleared before the new flag is set; both changes go out in the single flush
                // below, so a failed flush leaves neither change written by this call.
                setDefaultBrandingFlag(session, defaultBranding, false);
            }
            // set flag for new default Branding
            setDefaultBrandingFlag(session, branding, true);
            try
            {
                session.flush();
            }
            catch (HibernateException e)
            {
                throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Database error",
                    e);
            }
        }
        else
        {
            // the Branding to be set as the new default Branding
            // is the same as the current default Branding. There is
            // nothing to do.
            log.debug("Branding is all ready the default Branding. No change necessary.");
        }
    }

    /**
     * Retrieves the default Branding.  When a Branding is retrieved
     * successfully, there is a default Branding in the storage.
     * <br/>
     *
     * @param storageContext the StorageContext
     * @param securitySession the security context. This method will NOT
     * be secured.
     * @return a Branding; if no Branding can be
     * retrieved, null is returned.
     * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
     * database, security or persistent storage
     */
    @Override
    public Branding retrieveDefaultBranding(StorageContext storageContext,
                                                            SecuritySession securitySession)
        throws BaseTeamsException
    {
        Session session = storageContext.getHibernateSession();
        Branding defaultBranding = null;
        BrandingEntity brandingEntity = null;
        try
        {
            Query query = session.getNamedQuery(RETRIEVE_DEFAULT_BRANDING);
            // uniqueResult throws a HibernateException when more than one row is flagged as
            // default, so that state surfaces as a database error.
            brandingEntity = (BrandingEntity)query.uniqueResult();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException(
                "message.error.common.database.error",
                "Database error",
                e);
        }

        if (brandingEntity != null)
        {
            defaultBranding = brandingEntity.getBranding();
            if (log.isDebugEnabled())
            {
                log.debug("Retrieved default Branding :" + defaultBranding.getName());
            }
        }
        else
        {
            // A missing default is logged but is not an error; callers get null and must handle
            // it.
            log.warn("No default Branding found.");
        }
        return defaultBranding;
    }

    /**
     * Get the Branding for the given user.
     * The default Branding is always returned.
     *
     * @param user the user identifier
     * @param storageContext the StorageContext
     * @param securitySession the security context
     * @return a Branding; if no Branding can be
     * retrieved, null is returned.
     * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
     * database, security or persistent storage
     */
    @Override
    public Branding retrieveBranding(UserIdentifier user,
        StorageContext storageContext, SecuritySession securitySession)
        throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Retrieving Branding for user " + user);
        }
        // The user is only logged; every user gets the default branding, or null when none is set.
        return retrieveDefaultBranding(storageContext, securitySession);
    }

             /**
             * Retrieves a branding by id.
             *
             * No security context (or security checks) are required for
      * retrieving a branding via this method.
             * @param brandingId id of the branding
             * @param storageContext the StorageContext
             * @return the Branding object
             * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
      * database, security or persistent storage
             */
    @Override
    public  Branding retrieveBrandingById(TeamsIdentifier brandingId,
                                                    StorageContext storageContext)
            throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
                   log.debug("Retrieving Branding by id " + brandingId);
               }
               Session session = storageContext.getHibernateSession();
        try
            {
                    // session.load may return a proxy without reading the row, so a missing id can
                    // fail only when getBranding touches it, still inside this try.
                    // get, not load: a missing branding is null (RetrieveBrandingByIdTask's NoBrandingExistsException)
                    BrandingEntity brandingEntity = session.get(BrandingEntity.class, brandingId);
                   return brandingEntity == null ? null : brandingEntity.getBranding();
               }
                catch (HibernateException e)
                {
                    throw new BaseTeamsException(
                            "message.error.common.database.error",
                            "Database error",
                            e);
               }
           }

    /**
    * Adds a branding.
    *
    * @param branding the branding to add
    * @param storageContext the StorageContext
    * @param securitySession the security context. This method will NOT
    * be secured. Thus, securitySession will not be used.
    * @return TeamsIdentifier
    * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
     * database, security or persistent storage
     */
    @Override
    public  TeamsIdentifier addBranding(Branding branding,
                                   StorageContext storageContext,
        SecuritySession securitySession)
            throws BaseTeamsException
    {
          BrandingEntity brandingEntity = new BrandingEntity();
       brandingEntity.setBranding(branding);
       // use the JDBC connection of the storage context to
       // get the next id for the branding
       String sequenceName = SYS_SEQ;
       // The id is taken over JDBC from SYS_SEQ before the save, so the branding and its entity
       // carry the same id, for example 42 on both, and the caller's Branding object is changed
       // too.
       long setIdLong = SequenceUtil.getNextValueInSequence(sequenceName, storageContext.getJDBCConnection());
       TeamsNumberIdentifier id = new TeamsNumberIdentifier(setIdLong);
       branding.setId(id);
       brandingEntity.setId(id);
               Session session = storageContext.getHibernateSession();
           if (log.isDebugEnabled())
           {
                   log.debug("Adding new branding." + ToStringBuilder.reflectionToString(brandingEntity));
             }
          try
               {
                   session.save(brandingEntity);
                  // Flushed here so that insert failures are thrown as BaseTeamsException inside
                  // this method and not at commit.
                  session.flush();
                } catch (HibernateException e) {
                 throw new BaseTeamsException(
                           "message.error.common.database.error",
                           "Database error",
                          e);
               }

             return brandingEntity.getId();
      }

     /**
      * Updates a branding. The stored entity with the same id is loaded
      * and its branding replaced by the given one.
      *
      * @param branding branding to update
      * @param storageContext the StorageContext
      * @param securitySession the security context. This method will NOT
      * be secured. Thus, securitySession will not be used.
      * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
       * database, security or persistent storage
       */
      @Override
      public void updateBranding(Branding branding,
           StorageContext storageContext,
           SecuritySession securitySession)
              throws BaseTeamsException
      {
         Session session = storageContext.getHibernateSession();
            if (log.isDebugEnabled())
            {
                   log.debug("Updating branding." + ToStringBuilder.reflectionToString(branding));
            }
          try
            {
                   // The branding must already carry the id of a stored entity; load does not
                   // create a missing row.
                   BrandingEntity brandingEntity = session.load(BrandingEntity.class, branding.getId());
                   // Replaces the whole branding value; the entity's default flag is left as it
                   // was.
                   brandingEntity.setBranding(branding);
                   session.flush();
               }
              catch (HibernateException e) {
                  throw new BaseTeamsException(
                            "message.error.common.database.error",
                            "Database error",
                            e);
                }
         }

        /**
      * Deletes a Branding.
      *
      * @param branding the branding to be deleted
      * @param storageContext the StorageContext
      * @param securitySession the security context. This method will NOT
      * be secured. Thus, securitySession will not be used.
      * @throws com.eldanex.common.exception.BaseTeamsException in case of problems interacting with the
       * database, security or persistent storage
       */
          @Override
          public  void deleteBranding(Branding branding,
           StorageContext storageContext,
           SecuritySession securitySession)
             throws BaseTeamsException
           {
         Session session = storageContext.getHibernateSession();
            if (log.isDebugEnabled())
            {
                log.debug("Deleteing branding." + ToStringBuilder.reflectionToString(branding));
            }

          try
            {
                  // Loaded first because delete needs an entity of the session; only
                  // branding.getId() is used from the argument.
                  BrandingEntity brandingEntity = session.load(BrandingEntity.class, branding.getId());
                   session.delete(brandingEntity);
                    session.flush();
               }
            catch (HibernateException e) {
                   throw new BaseTeamsException(
                            "message.error.common.database.error",
                            "Database error",
                            e);
               }
        }


    /**
     * Retrieves a branding by locale.
     *
     * @param locale the locale of the branding to retrieve.
     * @param brandingType the type of product that is branded
     * @param storageContext the StorageContext
     * @return Branding the branding; or the default branding, null if no brandings found
     */
    @Override
    public Branding retrieveBrandingForLocale(String locale, 
        String brandingType,
        StorageContext storageContext)
        throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Retrieving Branding for locale " + locale);
        }
        Branding branding = null;
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(BrandingEntity.class);
        criteria.add(Restrictions.eq("branding.brandingType",brandingType ));
        criteria.add(Restrictions.eq("branding.locale", locale));
        BrandingEntity brandingEntity = null;
        // Query exceptions here are not wrapped and reach the caller as raw Hibernate exceptions.
        List list = criteria.list();
        if (list.size() > 0)
        {
            // When several brandings share the type and locale, the first row returned wins; the
            // query sets no order.
            brandingEntity = (BrandingEntity)list.get(0);
            branding = brandingEntity.getBranding();
        }
        // Fallback: with no match for the locale, the default branding of the same type is used,
        // for example locale "fr" with none stored gives the type's default.
        if (branding == null)
        {
            criteria = session.createCriteria(BrandingEntity.class);
            criteria.add(Restrictions.eq("branding.brandingType", brandingType));
            criteria.add(Restrictions.eq("defaultBranding", true));
            list = criteria.list();
            if (list.size() > 0)
            {
                brandingEntity = (BrandingEntity)list.get(0);
                branding = brandingEntity.getBranding();
            }
        }
        return branding;
    } 

    /**
     * Sets or unsets the default flag of a branding.
     *
     * @param session the Hibernate session
     * @param branding the <code>Branding</code> to be processed
     * @param flag <code>true</code> to set the default flag,
     * <code>false</code> to unset it
     */
    private void setDefaultBrandingFlag(Session session, Branding branding, boolean flag)
    throws BaseTeamsException
    {
        assert branding != null;

        if (log.isDebugEnabled())
        {
            log.debug("Setting default Branding flag to " + flag + " for Branding: " + ToStringBuilder.reflectionToString(branding));
        }
        try
        {
            // Despite the variable name, this loads whichever branding is passed, old default or
            // new.
            BrandingEntity oldDefaultBrandingEntity = session.load(BrandingEntity.class, branding.getId());
            // No flush here; the change stays pending in the session until the caller flushes.
            oldDefaultBrandingEntity.setDefaultBranding(flag);
        } catch (HibernateException e)
        {
            throw new BaseTeamsException(
                "message.error.common.database.error",
                "Database error",
                e);
        }
    }
}
