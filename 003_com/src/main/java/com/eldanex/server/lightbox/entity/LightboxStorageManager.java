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

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Storage manager for Lightbox entities
 */

public class LightboxStorageManager {

    private static final Log log = LogFactory.getLog( LightboxStorageManager.class );
    private static final LightboxStorageManager _instance = new LightboxStorageManager();
    /**
     * Named query keys are built from the class name, so they must match the names registered in
     * the mapping under this class.
     */
    private static final String RETRIEVE_LIGHTBOX_BY_NAME_QUERY = LightboxStorageManager.class.getName() + ".RETRIEVE_LIGHTBOX_BY_NAME";
    private static final String RETRIEVE_LIGHTBOX_BY_USER_ID_QUERY = LightboxStorageManager.class.getName() + ".RETRIEVE_LIGHTBOX_BY_USER_ID";
    private static final String RETRIEVE_LIGHTBOX_BY_LBOX_ID_QUERY = LightboxStorageManager.class.getName() + ".RETRIEVE_LIGHTBOX_BY_LBOX_ID";

    private static final String RETRIEVE_LIGHTBOX_ELEMENTS_QUERY = LightboxStorageManager.class.getName()+".GET_LIGHTBOX_ELEMENTS";

    /**
     * This is set only for SQL Server and stays null for every other database, or when the login
     * data cannot be read.
     */
    private static final String DB_USER;
    static {
        String dbUser;
        if( DatabaseConfiguration.DatabaseType.SQLServer.equals( DatabaseConfiguration.DB_TYPE )) {
            try {
                dbUser = DatabaseLoginData.getDatabaseLoginData().getUser();
            }
            catch ( BaseTeamsException bte ) {
                // Failure is logged and not rethrown, so class loading still succeeds and DB_USER
                // stays null.
                log.warn ( "Unable to read DB login data: "+bte.getDebugMessage() );
                LogUtils.logException( bte );
                dbUser = null;
            }
        }
        else {
            dbUser = null;
        }        
        DB_USER = dbUser;
    }
    private LightboxStorageManager(){  }

    public static final LightboxStorageManager getInstance(){
        return _instance;
    }

    /**
     * The named query must return at most one row per user and default name, otherwise
     * uniqueResult throws. Returns null when the user has no default lightbox.
     */
    public LightboxEntity getDefaultLightboxByUser( UserIdentifier userId,
            StorageContext context ) throws BaseTeamsException {

        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery( RETRIEVE_LIGHTBOX_BY_NAME_QUERY );
        query.setParameter( "userId", userId );
        query.setParameter( "name", LightboxConstants.DEFAULT_LIGHTBOX_NAME );
        LightboxEntity lightboxEntity = ( LightboxEntity ) query.uniqueResult();

        return lightboxEntity;
    }

    public List<LightboxEntity> getLightboxListByUser( UserIdentifier userId,
            StorageContext context ) throws BaseTeamsException {

        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery( RETRIEVE_LIGHTBOX_BY_USER_ID_QUERY );
        query.setParameter( "userId", userId );
        List<LightboxEntity> lightboxList = query.list();

        return lightboxList;
    }

    /**
     * The lookup is keyed on both lightbox ID and user ID, so another user's lightbox comes back
     * as null instead of being found.
     */
    public LightboxEntity getLightboxById( TeamsNumberIdentifier lboxId,
            UserIdentifier userId, 
            StorageContext context ) throws BaseTeamsException {

        Session hibernateSession = context.getHibernateSession();

        Query query = hibernateSession.getNamedQuery( RETRIEVE_LIGHTBOX_BY_LBOX_ID_QUERY );
        query.setParameter( "lboxId", lboxId );
        query.setParameter( "userId", userId );
        LightboxEntity lightboxEntity = ( LightboxEntity ) query.uniqueResult();

        return lightboxEntity;
    }

    public LightboxEntity createLightbox( UserIdentifier userId, String name,
            String description,
            StorageContext context ) throws BaseTeamsException {
        
        TeamsNumberIdentifier lightboxId = null;
        Lightbox lightbox = new Lightbox();
        LightboxEntity lightboxEntity = new LightboxEntity();
        Session hiberSession = context.getHibernateSession();

        try {            
            Date now = new Date();
            // Prepare Lightbox ID
            String sequenceName = "SYS_SEQ";
            // The ID is taken from the shared sequence before the row is saved, so the same value
            // is placed on both the transfer object and the entity.
            long lightboxIdLong = SequenceUtil.getNextValueInSequence( sequenceName,
                    hiberSession.connection() );
            lightboxId = new TeamsNumberIdentifier( lightboxIdLong );
            // Create lightbox instance
            lightbox.setId( lightboxId );
            lightbox.setUserId( userId );
            lightbox.setUpdateDate( now );
            lightbox.setName( name );
            lightbox.setDescription( description );
            // Insert into database
            lightboxEntity.setId( lightboxId.asLong() );
            lightboxEntity.setLightbox( lightbox );
            hiberSession.save( lightboxEntity );
            // The flush runs the insert now, so database errors come up here as BaseTeamsException
            // rather than at commit.
            hiberSession.flush();
        }
        catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.lightbox.database.error",
                    "Database error.", e );
        }

        return lightboxEntity;
    }

    /**
     * Removes all contents from Lightbox
     * 
     * @param lightboxId lightbox ID
     * @param userId lightbox ID owner's user ID
     * @param context storage context
     * @return Hibernate lightbox entity 
     * @throws BaseTeamsException on error
     */
    public LightboxEntity clearLightbox( TeamsNumberIdentifier lightboxId,
            UserIdentifier userId, 
            StorageContext context ) throws BaseTeamsException {

        // Fetch all lightbox elements
        List<LightboxElementEntity> elements = getLightboxElements( lightboxId, null, true, 0,
                LightboxConstants.FETCH_ALL_ASSETS, context );
        
        // Get Hibernate Lightbox entity
        LightboxEntity lightboxEntity = getLightboxById( lightboxId, userId, context );

        // Elements are fetched before the entity lookup. A lightbox that does not belong to the
        // user gives a null entity, and the date update below then throws NullPointerException.
        Session hiberSession = context.getHibernateSession();
        try {          
            Date now = new Date();
            // Set Lightbox update time
            lightboxEntity.getLightbox().setUpdateDate( now );
            
            // Delete Lightbox elements from database
            HibernateUtil.batchDeleteEntities( elements, hiberSession );
            
            // Set update date in database
            hiberSession.update( lightboxEntity );
            
            // Flush changes and reload the entity
            hiberSession.flush();
            // The refresh reloads any values the database set during the update, so the returned
            // entity matches the stored row.
            hiberSession.refresh( lightboxEntity );           
        }
        catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.lightbox.database.error",
                    "Database error.", e );
        }

        return lightboxEntity;
    }

    /**
     * Fetches lightbox elements sorted by the given asset field
     * 
     * @param lightboxId lightbox ID
     * @param sortField sort field name
     * @param isAscending should the sort be ascending
     * @param startIndex fetching start index
     * @param count number of item to fetch
     * @param context stroage context
     * @return fetched elements list
     * @throws BaseTeamsException on error
     */
    public List<LightboxElementEntity> getLightboxElements( TeamsNumberIdentifier lightboxId,
            String sortField,
            boolean isAscending,
            int startIndex,
            int count, StorageContext context ) throws BaseTeamsException {

        // The join with the asset table exists only so the query can sort by an asset property.
        // Elements with no matching asset row are dropped from the result.
        Session hibernateSession = context.getHibernateSession();
        Query query = null;

        StringBuilder queryString = new StringBuilder();

        // create query string joining elements with their assets for sorting
        queryString.append( "select els " );
        queryString.append( " from com.eldanex.server.lightbox.entity.LightboxElementEntity els" );

        queryString.append(", com.eldanex.server.uoi.entity.UoiEntity uoi");

        queryString.append( " where (" );
        queryString.append( " els.lboxId = :lboxId AND els.elementId = uoi.id" );

        queryString.append( ")" );

        // sort field is concatenated into the query, so only plain property names are accepted
        if ( sortField == null || !sortField.matches( "[A-Za-z_][A-Za-z0-9_.]*" ) )
            sortField = "name";
        
        // The sort field is appended as text and qualified by uoi. A dotted name such as "a.b"
        // becomes uoi.a.b.
        queryString.append( " order by uoi." + sortField );
        if ( isAscending )
            queryString.append( " asc " );
        else
            queryString.append( " desc " );

        query = hibernateSession.createQuery( queryString.toString() );
        query.setParameter( "lboxId", lightboxId );

        // Zero or a negative value leaves paging off. For example, startIndex 0 with count
        // FETCH_ALL_ASSETS returns every row, as long as that constant is not positive.
        if ( startIndex > 0 ) {
            query.setFirstResult( startIndex );
        }
        if ( count > 0 ) {
            query.setMaxResults( count );
        }
        List<LightboxElementEntity> lightboxElements = query.list(); 

        return lightboxElements;
    }

    /**
     * Adds assets to the lightbox and updates lightbox last modified date
     * 
     * @param lboxEntity lightbox
     * @param elements lightbox elements
     * @param context storage context
     * @throws BaseTeamsException on error
     */
    public void addLightboxElements( LightboxEntity lboxEntity,
            List<LightboxElementEntity> elements, StorageContext context ) throws BaseTeamsException {

        Session hiberSession = context.getHibernateSession();
        try {          
            Date now = new Date();
            // Set Lightbox update time
            lboxEntity.getLightbox().setUpdateDate( now );
            
            // Add Lightbox elements to database
            HibernateUtil.batchSaveEntities( elements, hiberSession );
            
            // Set updated date in database
            hiberSession.update( lboxEntity );
            
            // The flush and refresh follow the same order as in clearLightbox. Elements are
            // written first, then the update date, and finally the entity is reloaded.
            hiberSession.flush();
            hiberSession.refresh( lboxEntity );
        }
        catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.lightbox.database.error",
                    "Database error.", e );
        }
    }

    /**
     * Removes assets from Lightbox and updates Lightbox last modified date
     * 
     * @param lboxEntity Lightbox
     * @param elements lightbox elements to remove
     * @param context storage context
     * @throws BaseTeamsException on error
     */
    public void deleteLightboxElements( LightboxEntity lboxEntity,
            List<LightboxElementEntity> elements, StorageContext context ) throws BaseTeamsException {

        Session hiberSession = context.getHibernateSession();
        try {
            Date now = new Date();
            // Set Lightbox update time
            lboxEntity.getLightbox().setUpdateDate( now );
            
            // Delete Lightbox elements from database
            HibernateUtil.batchDeleteEntities( elements, hiberSession );
            
            // Set update date in database
            hiberSession.update( lboxEntity );
            
            // A HibernateException from batch delete, update, flush or refresh is wrapped in the
            // same lightbox database error.
            hiberSession.flush();
            hiberSession.refresh( lboxEntity );
        }
        catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.lightbox.database.error",
                    "Database error.", e );
        }
    }
}
