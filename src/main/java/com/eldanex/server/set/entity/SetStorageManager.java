package com.eldanex.server.set.entity;

import com.eldanex.common.AccessConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.set.Set;
import com.eldanex.set.SetConstants;
import com.eldanex.user.UserIdentifier;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Handles data persistence operations for Sets
 * 
 */
public class SetStorageManager
{
	
	/**
	 * The logger for this class.
	 */
	private static final Log log = LogFactory.getLog(SetStorageManager.class);
	
	/**
	 * Singleton instance of this class, which does not maintain state, and is thus thread-safe.
	 */
    private static final SetStorageManager _instance = new SetStorageManager();
    
    /**
     * The query to retrieve public sets by name
     */
    private static final String RETRIEVE_PUBLIC_SET_BY_NAME_QUERY = "com.eldanex.server.set.entity.SetStorageManager.RETRIEVE_PUBLIC_SET_BY_NAME";
    
    /**
     * The query to retrieve private sets by name
     */
    private static final String RETRIEVE_PRIVATE_SET_BY_NAME_QUERY = "com.eldanex.server.set.entity.SetStorageManager.RETRIEVE_PRIVATE_SET_BY_NAME";
    
    /**
     * If using SQLServer, hold on to the user name of the DB user
     */
    private static final String DB_USER;

    static {
    	// DB_USER is set once at class load and stays null for non-SQL Server databases or when
    	// login data cannot be read, in which case the member count function is called without an
    	// owner prefix.
    	String dbUser;
    	if (DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE)) {
    		try {
    			dbUser = DatabaseLoginData.getDatabaseLoginData().getUser();
    		} catch (BaseTeamsException bte) {
    			log.warn("Unable to read DB login data: " + bte.getDebugMessage());
    			LogUtils.logException(bte);
    			dbUser = null;
    		}
    	} else {
    		dbUser = null;
    	}
    	DB_USER = dbUser;
	}
    
    /**
     * Private constructor (singleton class)
     */
    private SetStorageManager()
    {
    }

    /**
     * Returns an instance of SetStorageManager, which is a singleton class.
     * @return
     */
    public static final SetStorageManager getInstance()
    {
        return _instance;
    }

    /**
     * Returns a SetEntity matching the provided set name and type. If no such entity is located, then null is returned.
     * @param setName The name to match on
     * @param isPublicSet Whether the set is a public set.
     * @param setType the entity type of the Set. Valid types are those found in <code>SetType</code>.
     * @param context storage context
     * @param session security session
     * @return SetEntity The entity matching the provided set name and type, or null if no match was found
     * @throws BaseTeamsException
     */
    public SetEntity getSetByName(String setName, boolean isPublicSet, SetConstants.SetType setType, StorageContext context, SecuritySession session) throws BaseTeamsException 
    {                       
        // For private sets the lookup is also restricted to the caller's user id, so two users may
        // own private sets with the same name.
        Session hibernateSession = context.getHibernateSession();        
        
        // Obtain the appropriate query
        Query query = null;
        if (isPublicSet)
        	query = hibernateSession.getNamedQuery(RETRIEVE_PUBLIC_SET_BY_NAME_QUERY);
        else {
        	query = hibernateSession.getNamedQuery(RETRIEVE_PRIVATE_SET_BY_NAME_QUERY);
        	query.setParameter("userId", session.getUserId());
        }
        
        query.setParameter("setName", setName);
        query.setParameter("setType", setType);

        // uniqueResult returns null when nothing matches and throws a HibernateException when more
        // than one row matches; that exception is not converted here.
        return (SetEntity) query.uniqueResult();
    }

    
    /**
     * Creates the given Set.
     * @param set the Set object
     * @param userId user identifier
     * @param context storage context
     * @return TeamsNumberIdentifier the identifier of the created set
     * @throws BaseTeamsException
     */
	public TeamsNumberIdentifier createSet(Set set, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		TeamsNumberIdentifier setId = null;
		Date timeNow = null;
		// Get the hibernate session of the storage context.
		Session hiberSession = context.getHibernateSession();

		try
		{
			timeNow = new Date();
			
			String sequenceName = "SYS_SEQ";
            // The id comes from the SYS_SEQ sequence before saving, so it is known and written
            // into the Set before the entity copies it.
            long setIdLong = SequenceUtil.getNextValueInSequence(sequenceName, context.getJDBCConnection());
            
            // Convert to TeamsNumberIdentifier
            setId = new TeamsNumberIdentifier (setIdLong);
            set.setId(setId);
            set.setCreatorId(userId);
            set.setCreateDate(timeNow);
            // The element count is derived from the list given; a null list counts as zero
            // elements.
            if ( set.getElements() == null ) {
				set.setNumberOfElements( 0L );
			} else {
				set.setNumberOfElements( (long) set.getElements().size() );
			}
            
			// Update date and user are only defaulted when the caller left them unset, so supplied
			// values are kept.
			if ( set.getUpdateDate() == null ) {
				set.setUpdateDate(timeNow);
			}
			if ( set.getUpdateUserId() == null ) {
				set.setUpdateUserId(userId);
			}

			// Create a set entity
			SetEntity setEntity = new SetEntity();
			setEntity.setSet(set);
			// Must follow setSet and the id assignment, because it copies the Set's id and
			// elements into the entity.
			setEntity.copyExtendedDataFromTransferObject();

			// Save the set entity
			hiberSession.save(setEntity);
			// Flushing here makes insert errors surface inside this try block as the wrapped
			// database error instead of at commit.
			hiberSession.flush();
		}
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
        } 

		return setId;
	}
	
	/**
	 * Builds and returns an SQL query to find all sets based on the given conditions.
	 * @param setType desired set type 
	 * @param accessType desired access type
	 * @param hibernateSession current hibernate session
	 * @param session security session
	 * @return Query the query
	 */
	private Query buildSetQuery(SetConstants.SetType setType, AccessConstants.RetrieveByAccessType accessType, Session hibernateSession, SecuritySession session) {
		// create a string builder with an estimated capacity
		StringBuilder qryBuilder = new StringBuilder(256);
		boolean setUserIdParam = false;
		qryBuilder.append("select {se.*} from USER_SETS {se}\n");
		qryBuilder.append("where\n");
		if ( AccessConstants.RetrieveByAccessType.PRIVATE.equals(accessType) ) {
			// The userId parameter is bound only when a branch actually references it, since
			// binding an absent named parameter is rejected.
			qryBuilder.append("( PUBLIC_FLAG = 'N' AND CREATE_ID = :userId )\n");
			setUserIdParam = true;
		} else if ( AccessConstants.RetrieveByAccessType.PUBLIC.equals(accessType)) {
			qryBuilder.append("( PUBLIC_FLAG = 'Y' )\n");
		} else { // accessType == ALL
			qryBuilder.append("( PUBLIC_FLAG = 'Y' OR CREATE_ID = :userId )\n");
			setUserIdParam = true;
		}
		
		// A null setType, or one other than SET or PDL, adds no type filter and matches all set
		// types.
		if ( setType != null ) {
			if (SetConstants.SetType.SET.equals(setType))
				qryBuilder.append("AND (SET_TYPE = 0)\n");
			else if (SetConstants.SetType.PDL.equals(setType))
				qryBuilder.append("AND (SET_TYPE = 1)\n");
		}
		
		// For non-administrators a set is kept only when the number of members the user may see
		// equals the stored MEMBER_COUNT; for example, a set with MEMBER_COUNT 5 of which the user
		// can see 4 is excluded.
		if ( !session.isSystemAdministrator() ) {
			//<SYNONYM>.get_set_member_count_for_user(<USER_ID>, <SET_ID>) = MEMBER_COUNT
			qryBuilder.append(" AND MEMBER_COUNT = ");
			if ( DB_USER != null ) {
				// DB_USER is appended into the SQL text, not bound as a parameter.
				qryBuilder.append(DB_USER).append('.');
			}
			qryBuilder.append("get_set_member_count_for_user(:userId, ID)\n");
			setUserIdParam = true;
		}
		
		// Sorting on lower(NAME) makes the name order case-insensitive.
		qryBuilder.append("order by lower(NAME)");
		
		
		// Obtain the appropriate query
		SQLQuery query = hibernateSession.createSQLQuery(qryBuilder.toString());
		query.addEntity("se", SetEntity.class);
		if (setUserIdParam) {
			// The user id is bound as a string, matching CREATE_ID and the function argument in
			// the SQL text.
			query.setParameter("userId", session.getUserId().asString());
		}
		
		return query;
	}
	
	
	/**
	 * Updates sets without respect to its set elements
     * @param sets
	 * @param context storage context
	 * @param session security session
	 * @throws BaseTeamsException 
	 */
	public void updateSets(Collection<SetEntity> sets, StorageContext context, SecuritySession session) throws BaseTeamsException {
    	// update the system fields
		Date now = new Date();
		// Unset update date and user are filled in before the batch update, so every row written
		// carries system fields.
		for (SetEntity setEntity : sets) {
			Set set = setEntity.getSet();
			if (set.getUpdateDate() == null) {
				set.setUpdateDate(now);
			}
			if ( set.getUpdateUserId() == null ) {
				set.setUpdateUserId(session.getUserId());
			}
		}
		if ( log.isDebugEnabled() ) {
			for (SetEntity entity : sets) {
				log.debug("Updating set " + entity.getSet().toString());
			}
		}
		
    	// Only the set rows are updated here; elements are not handled by this method.
    	HibernateUtil.batchUpdateEntities(sets, context.getHibernateSession());
	}

	/**
	 * Delete the given set entities (sets or pdls)
	 * @param sets
	 * @param context storage context
	 * @throws BaseTeamsException
	 */
	public void deleteSets(Collection<SetEntity> sets, StorageContext context) throws BaseTeamsException {
		log.trace(">>deleteSets()");
		if ( log.isDebugEnabled() ) {
			for (SetEntity entity : sets) {
				log.debug("Deleting set " + entity.getSet().getName() + " with id " + entity.getId());
			}
		}
    	// The entities are deleted in one batch through the current Hibernate session.
    	HibernateUtil.batchDeleteEntities(sets, context.getHibernateSession());
		log.trace("<<deleteSets()");
	}

	/**
	 * This retrieves all sets or sets that are restricted to users.
	 * @param setType the set type
	 * @param accessType the access type
	 * @param context storage context
	 * @param session security session object
	 * @return List<SetEntity> the sets
	 * @throws BaseTeamsException
	 */
	public List<SetEntity> findSets(SetConstants.SetType setType, AccessConstants.RetrieveByAccessType accessType, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>findSets()");
		Session hibernateSession = context.getHibernateSession();
		List<SetEntity> entityList;
		try {
			Query query = buildSetQuery(setType, accessType, hibernateSession, session);
			entityList = query.list() ;
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.unable-to-find-sets", "Unable to execute the sets query: " + e, e);
		}
		log.trace("<<findSets()");
		return entityList;
	}

	/**
	 * Handles retrieval of entire Sets specified in the given List using the SecuritySession information.
	 * This includes the Set descriptor and all of its elements (if applicable)
	 * 
	 * @param setIds the ids of the sets to be retrieved
	 * @param context storage context
 	 * @param session Security session object
     * @return List a list of the set entities
	 * @throws BaseTeamsException
	 */
	public List<SetEntity> retrieveSets(List<TeamsNumberIdentifier> setIds, StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveSets()");
		List<SetEntity> setList = new ArrayList<SetEntity>(setIds.size());
		Session hiberSession = context.getHibernateSession();

		try
		{
			for (TeamsNumberIdentifier setId : setIds) {
				// Every id must exist; one missing id fails the whole call and nothing is returned
				// for any of them.
				SetEntity se = hiberSession.get(SetEntity.class, setId.getTeamsNumberId());
				if (se == null)
					throw new BaseTeamsException("message.error.set.invalid-set-id", "Unable to find set with id " + setId, setId);
	            
				if (!session.isSystemAdministrator()) {
					// Two checks for non-administrators: all members must be visible to the user,
					// and a private set must belong to the user.
					if ( !isSetAccessible(se, context, session) )
						throw new BaseTeamsException("message.error.set.set-not-accessible", 
								   "Set is not accessible due to asset permissions: " + setId + " to user " + session.getLoginName(),
								   setId);
	
					// A private set owned by someone else is rejected even when all its members
					// are visible.
					if ( !se.getSet().isPublic() && !se.getSet().getCreatorId().equalsId(session.getUserId()) )
						throw new BaseTeamsException("message.error.set.set-not-accessible", 
								   "Set is not accessible because the private set " + setId + 
								   " is owned by user with id " + se.getSet().getCreatorId() +
								   " and not user " + session.getLoginName(),
								   setId);
				}
				
				setList.add(se);
			}
		}
	    catch (HibernateException e) {
	        throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
	    } 
		
		log.trace("<<retrieveSets()");
		return setList;
	}

	/**
	 * This is called to determine whether the set contains assets which are no longer accessible to a given user.  
	 * If this is the case then the set is not accessible.  
	 * @param se the set
	 * @param context the storage context
	 * @param session the security session
	 * @return boolean whether the set is accessible
	 * @throws BaseTeamsException
	 */
	private boolean isSetAccessible(SetEntity se, StorageContext context,
			SecuritySession session) throws BaseTeamsException {
		if  (log.isDebugEnabled()) {
			log.debug("Checking if set " + se.getSet().getId() + " is accessible to user " + session.getUserId() );
		}
		CallableStatement cs = null;
		try {
			// This calls the same member count function used in the list query, so single
			// retrieval and listing apply the same visibility rule.
			cs = context.getJDBCConnection().prepareCall("{ ? = call get_set_member_count_for_user (?, ?) }");
			cs.registerOutParameter(1, java.sql.Types.INTEGER);
			cs.setString(2, session.getUserId().asString());
			cs.setLong(3, se.getSet().getId().asLong());
			cs.execute();
			long numberOfElements = cs.getLong(1);
			if (log.isDebugEnabled()) {
				log.debug("Number of elements returned: " + numberOfElements);
			}
			// The set is accessible only when the visible member count equals the stored count;
			// any hidden member makes it inaccessible.
			return se.getSet().getNumberOfElements() == numberOfElements;
		} catch (SQLException e) {
			// The SQLException is only concatenated into the message text, not passed as a cause.
			throw new BaseTeamsException("message.error.set.database.error", "An error occurred calling get_set_member_count_for_user" + e);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(cs);
		}
	}
	
} // end class
