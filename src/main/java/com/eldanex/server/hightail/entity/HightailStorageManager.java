/*
 * Persists each user's Hightail OAuth tokens through the Hibernate session held by a
 * StorageContext. It relies on HightailOauthTokensEntity to encrypt the tokens on write and
 * decrypt them on read. A single shared instance serves all callers and holds no mutable state, so
 * each method depends only on its arguments and the session. Add, update and delete flush at once,
 * so database errors surface inside the method. Those three methods and retrieve rewrap
 * HibernateException as BaseTeamsException, while encryption failures from the entity arrive as
 * their own BaseTeamsException.
 */
package com.eldanex.server.hightail.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * The Class HightailStorageManager.
 */
public class HightailStorageManager
{
    private static final Log log = LogFactory.getLog(HightailStorageManager.class);

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static final HightailStorageManager instance = new HightailStorageManager();

    /**
     * Named query keys are the fully qualified class name plus a suffix, e.g.
     * com.eldanex.server.hightail.entity.HightailStorageManager.RETRIEVE_TOKENS_BY_ID, so the
     * mapping must declare its queries under exactly these names.
     */
    private static final String RETRIEVE_TOKENS_BY_ID_QUERY = HightailStorageManager.class.getName() + ".RETRIEVE_TOKENS_BY_ID";
    private static final String UPDATE_TOKENS_EXPIRY_DATE_QUERY = HightailStorageManager.class.getName() + ".UPDATE_TOKENS_EXPIRY_DATE";
    
    /**
     * These parameter names must match the placeholders used in those named queries.
     */
    private static final String ID_PARAM = "id";
    private static final String EXPIRY_DATE_PARAM = "expiryDate";

    private HightailStorageManager()
    {

    }

    public static final HightailStorageManager getInstance()
    {
        return instance;
    }

    
    /**
     * Adds the hightail tokens.
     * 
     * @param token to add.
     * 
     * @param storageContext the storage context
     * 
     * @return the teams identifier
     * 
     * @throws BaseTeamsException the teams exception
     */
    public TeamsIdentifier addTokens(HightailOauthTokens token, StorageContext storageContext) throws BaseTeamsException
    {
        HightailOauthTokensEntity entity = new HightailOauthTokensEntity();
        // Encrypts both tokens into the new entity. An EncryptionException arrives here already
        // converted to a BaseTeamsException with the write-failed key and is not caught by the
        // handler below.
        entity.populateEntityFromObject(token);

        Session session = storageContext.getHibernateSession();

        // The guard avoids building the reflective string of the entity unless debug logging is
        // on.
        if (log.isDebugEnabled())
        {
            log.debug("Adding new Hightail tokens entity." + ToStringBuilder.reflectionToString(entity));
        }

        // Flushing right after save forces the insert now, so a duplicate user id or any other
        // constraint failure is raised inside this try and rewrapped.
        try
        {
            // Save the new record
            session.save(entity);

            // Flush it
            session.flush();

        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        // The returned identifier is the user id taken from the input, not one generated by the
        // save.
        return token.getUserId();
    }
    
    
    /**
     * Updates the hightail tokens.
     * 
     * @param token the hightail tokens
     * 
     * @param context the storage context
     * 
     * @throws BaseTeamsException the teams exception
     */
    public void updateTokens(HightailOauthTokens token, StorageContext context) throws BaseTeamsException
    {
        
        Session session = context.getHibernateSession();

        if (log.isDebugEnabled())
        {
            log.debug("Updating Hightail tokens for user id " + token.getUserId());
        }

        try
        {
            //Load Record
            HightailOauthTokensEntity tokenEntity = session.load(HightailOauthTokensEntity.class, token.getUserId());

            // The loaded entity is attached to the session, so overwriting its fields and flushing
            // writes the change without an explicit update call.
            if (tokenEntity != null)
            {
                // Populate it from the object
                tokenEntity.populateEntityFromObject(token);

                // Flush it
                session.flush();
            }

        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
    }
    
    
    /**
     * Deletes the hightail auth tokens.
     * 
     * @param userId the user identifier
     * 
     * @param storageContext the storage context
     * 
     * @throws BaseTeamsException the teams exception
     */
    public void deleteTokens(UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException
    {
        Session session = storageContext.getHibernateSession();

        if (log.isDebugEnabled())
        {
            log.debug("Deleting Hightail tokens by user id." + ToStringBuilder.reflectionToString(userId));
        }

        try
        {
            // The entity is loaded first because delete takes an instance rather than an id, and
            // the flush makes the removal happen before the method returns.
            HightailOauthTokensEntity entity = session.load(HightailOauthTokensEntity.class, userId);
            if (entity != null)
            {
                session.delete(entity);
                session.flush();
            }

        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
    }

    
    /**
     * Retrieves the hightail tokens of the given user.
     * 
     * @return	the decrypted tokens, or null if the user has none
     */
    public HightailOauthTokens retrieveTokensById(UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Retrieving Hightail tokens by user id "+ userId);
        }

        Session session = storageContext.getHibernateSession();
                
        HightailOauthTokens tokens = null; 
        try
        {
            
           // OK the query.. then perform the operation
            Query q = session.getNamedQuery(RETRIEVE_TOKENS_BY_ID_QUERY);
            
            // set the query params
            q.setParameter(ID_PARAM, userId.asString());
            
            //Call it
            HightailOauthTokensEntity tokensEntity = (HightailOauthTokensEntity)q.uniqueResult();

            // The id parameter was bound as userId.asString(). uniqueResult yields null when no
            // row matches, so the method returns null, and it throws a HibernateException subtype
            // when more than one row matches, which is rewrapped below.
            if(tokensEntity!=null)
            {               
                // Decrypts both tokens; a decryption failure surfaces as a BaseTeamsException with
                // the read-failed key rather than as the database error below.
                tokens = tokensEntity.populateObjectFromEntity();
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Error while retrieving tokens", e);
        }
        return tokens;
    }
    
    /**
     * Runs the named expiry-date update with the current time bound to expiryDate, and the named
     * query decides which rows change. The update count is not returned, and unlike the other
     * methods a HibernateException propagates here as is.
     */
    public void invalidateTokensExpiryDate(StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        
        Query query = session.getNamedQuery(UPDATE_TOKENS_EXPIRY_DATE_QUERY);
        
        // The current time in milliseconds is wrapped in a JDBC Timestamp so that it binds as a
        // timestamp parameter.
        Timestamp nowTimeStamp = new Timestamp(Calendar.getInstance().getTimeInMillis()); 
        
        query.setTimestamp(EXPIRY_DATE_PARAM, nowTimeStamp);
        
        query.executeUpdate();
        
    }

}
