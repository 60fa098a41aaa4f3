/*
 * Reads and writes quick lists and their member users through the Hibernate session carried by
 * each StorageContext, behind a single shared instance. A list is stored wrapped in a
 * UserQuickListEntity, and each member is a UserQuickListUser row keyed by list id and user id.
 * Most lookups use named queries, while retrieveQuickListsByUserId builds its query text at run
 * time from its arguments. Each data method turns a HibernateException into a BaseTeamsException
 * with a message key. The update and delete methods first load the stored row and do nothing when
 * it is absent.
 */
package com.eldanex.server.user.quicklist.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.QuickListSortCriteria;
import com.eldanex.user.quicklist.UserQuickList;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 *  Storage Manager for quick lists.
 */
public class UserQuickListStorageManager {

    private static final Log log = LogFactory.getLog(UserQuickListStorageManager.class);

	
    // Singleton instance of the storage manager.
    private static final UserQuickListStorageManager _instance =
                                               new UserQuickListStorageManager();

	/**
	 * Each named-query key is the fully qualified class name plus a suffix, so the query
	 * definitions in the Hibernate mapping have to use exactly these names for getNamedQuery to
	 * find them.
	 */
	private static final String RETRIEVE_USER_QUICKLIST_USER_QUERY = 
		UserQuickListStorageManager.class.getName() +".RETRIEVE_USER_QUICKLIST_USER";

	private static final String RETRIEVE_USER_QUICKLIST_BY_ID_QUERY = 
		UserQuickListStorageManager.class.getName() +".RETRIEVE_USER_QUICKLIST_BY_ID"; 

	private static final String RETRIEVE_USER_QUICKLISTS_BY_USER_QUERY = 
		UserQuickListStorageManager.class.getName() +".RETRIEVE_USER_QUICKLISTS_BY_USER";
	
	private static final String RETRIEVE_USER_QUICKLIST_USERS_QUERY = 
		UserQuickListStorageManager.class.getName() +".RETRIEVE_USER_QUICKLIST_USERS";
	
	private static final String RETRIEVE_USER_QUICKLIST_BY_OWNERID_AND_NAME_QUERY = 
	    UserQuickListStorageManager.class.getName() +".RETRIEVE_USER_QUICKLIST_BY_OWNERID_AND_NAME";
	
    /**
     * Private constructor to satisfy singleton pattern
     */
    private UserQuickListStorageManager() {
    }

    /**
     * Method to get the singleton instance of the user quicklist storage manager.
     *
     * @return
     *     Singleton instance of the user quicklist storage manager.
     */
    public final static UserQuickListStorageManager getInstance() {
        // The instance is created eagerly when the class loads and has no instance fields, so
        // callers share it and all per-request state arrives through the StorageContext argument.
        return (_instance);
    }
    
	/**
	 * Stamps the owner on the list, fills in a missing create date, wraps the list in a new entity
	 * and saves it. The id returned is whatever the list holds after the save.
	 */
	public TeamsIdentifier createQuickList(UserQuickList list, UserIdentifier userId, StorageContext context) 
	    throws BaseTeamsException
	{
		TeamsIdentifier quicklistId = null;
        Session hiberSession = context.getHibernateSession();
				
		try {    		
    		//Create the entity wrapping the quicklist passed in 	        
    		UserQuickListEntity listEntity = new UserQuickListEntity();
    		//Save the user id
    		list.setOwnerUserId(userId);
    		// A create date that the caller already set is kept, so imported or copied lists can
    		// keep their original date.
    		if (list.getCreateDate() == null)
    		{
    			Date now = new Date();
    			list.setCreateDate(now);
    		}
    		// setUserQuickList copies the entity id onto the list only when the entity already has
    		// one, and a new entity has none at this point.
    		listEntity.setUserQuickList(list);
    		hiberSession.save(listEntity);
    		quicklistId = list.getListId();
    		// Flushing runs the insert now, so a database error is raised inside this try block
    		// and reported as a BaseTeamsException instead of surfacing later at commit.
    		hiberSession.flush();
    	}
    	catch (HibernateException e){
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when creating a new user quicklist.", e);
    	}
    	
		return quicklistId;		
	}
	
	/**
	 * Add users to a quick list
	 * @param quicklistId
	 * 		Quicklist to add users to.
	 * @param users
	 * 		Users and user data to add to a quicklist
	 * @param context
	 * 		Storage Context
	 * @throws
	 * 		BaseTeamsException
	 */
	public void addUsersToQuickList(TeamsIdentifier quicklistId
			, List<UserQuickListUser> users, StorageContext context)
	throws BaseTeamsException
	{
    	try {    		
    		// Every user is stamped with the target list id before saving, which overwrites any
    		// list id it carried. An empty list saves nothing.
    		for (UserQuickListUser user : users)
    	    {
				user.setQuicklistId(quicklistId);
    	    }					
    		Session hiberSession = context.getHibernateSession();
    		HibernateUtil.batchSaveEntities(users, hiberSession);
		}
    	catch (HibernateException e){
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when adding users to a quicklist.", e);
    	}
	}

	/**
	 * Remove users from a quick list
	 * @param listId
	 * 		List identifier
	 * @param userIds
	 * 		User identifiers
	 * @param context
	 * 		StorageContext 
	 * @throws BaseTeamsException
	 */
	public void removeUsersFromQuickList(TeamsIdentifier listId
			, List<UserIdentifier> userIds, StorageContext context)
	throws BaseTeamsException
	{	
		try {
			Session hiberSession = context.getHibernateSession();
			List<UserQuickListUser> users = new ArrayList<UserQuickListUser>();
			UserQuickListUser userEntity;
			//Retrieve the users
			for (int i = 0; i < userIds.size(); i++)
		    {
				UserIdentifier userId = userIds.get(i);
			    Query q = hiberSession.getNamedQuery(RETRIEVE_USER_QUICKLIST_USER_QUERY);
			    q.setParameter("quicklistId", listId);
			    q.setParameter("userId", userId);
    		    // uniqueResult raises a HibernateException when more than one row matches, and
    		    // that exception becomes a BaseTeamsException in the handler below.
    		    userEntity = (UserQuickListUser)q.uniqueResult();
    		    if (userEntity != null)
    		    {
    		    	users.add(userEntity);
    		    }
		    }
			// The batch delete runs only when at least one row was found. For example, ids [A, B]
			// with only A in the list delete A's row alone.
			if (users.size() > 0)
			{
				HibernateUtil.batchDeleteEntities(users, hiberSession);
			}
		}
    	catch (HibernateException e){
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when removing users from a quicklist.", e);
    	}
		
	}

	
	/**
	 * Update quick list user
	 * @param user
	 * 		user to update
	 * @param context
	 * 		Storage Context
	 * @throws BaseTeamsException
	 */
	public void updateQuickLstUser(UserQuickListUser user, StorageContext context) 
		throws BaseTeamsException
	{
		try {
			Session hiberSession = context.getHibernateSession();
			// The stored row is found by the list id and user id taken from the argument. Only
			// data1 and data2 are copied onto it, so other fields of the argument are ignored, and
			// a missing row makes the call do nothing.
			Query q = hiberSession.getNamedQuery(RETRIEVE_USER_QUICKLIST_USER_QUERY);
		    q.setParameter("quicklistId", user.getQuicklistId());
		    q.setParameter("userId", user.getUserId());
		    UserQuickListUser userEntity = (UserQuickListUser)q.uniqueResult();
		    if (userEntity != null)
		    {
		    	userEntity.setData1(user.getData1());
		    	userEntity.setData2(user.getData2());
		    	hiberSession.save(userEntity);
		    	hiberSession.flush();
		    }
		}
	    catch (HibernateException e){
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when updating a quicklist user info.", e);
    	}
	}
	
	
	/**
	 * Returns null when no list has this id. A duplicate match raises a HibernateException, which
	 * is reported as a database error.
	 */
	public UserQuickListEntity retrieveQuickListById(TeamsIdentifier listId, StorageContext context)
	    throws BaseTeamsException
	{
		UserQuickListEntity qlEntity = null;
		
		try {
            Session hiberSession = context.getHibernateSession();
			Query q = hiberSession.getNamedQuery(RETRIEVE_USER_QUICKLIST_BY_ID_QUERY);
			q.setParameter("listId", listId);
			qlEntity = (UserQuickListEntity)q.uniqueResult();
		}
    	catch (HibernateException e){
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when retrieving a quicklist.", e);
    	}
    	
		return qlEntity;		
	}
	
	public UserQuickListEntity retrieveQuickListByOwnerIdAndName(UserIdentifier userId, String name, StorageContext context)
        throws BaseTeamsException
    {
        UserQuickListEntity qlEntity = null;
        
        try {
            Session hiberSession = context.getHibernateSession();
            Query q = hiberSession.getNamedQuery(RETRIEVE_USER_QUICKLIST_BY_OWNERID_AND_NAME_QUERY);
            q.setParameter("userId", userId);
            // The name is upper-cased before binding, so the query receives the upper-cased form.
            // A null name fails with NullPointerException before any query runs.
            q.setParameter("name", name.toUpperCase());
            qlEntity = (UserQuickListEntity)q.uniqueResult();
        }
        catch (HibernateException e){
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when retrieving a quicklist.", e);
        }
        
        return qlEntity;        
    }

	
	/**
	 * Retrieve the quicklists for this user
	 * @param userId  
	 * 		user identifier
	 * @param moduleId 
	 * 		module identifier
	 * @param includePublic
	 *      Include public lists
	 * @param criteria
	 * 		Defines sort parameter and sort direction.
	 * @param startIndex
	 * 		Starting position to retrieve sets (0 based)
	 * @param count
	 * 		Max rows returned.
	 * @param context 
	 * 		Storage Context
	 * @return	Map of quicklist identifiers to quicklist names
	 * @throws 
	 * 		BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public Map<TeamsIdentifier, String> retrieveQuickListsByUserId(UserIdentifier userId
	        , String moduleId, boolean includePublic, QuickListSortCriteria criteria
			, int startIndex, int count, StorageContext context)
		throws BaseTeamsException
	{
        // Returns only id and name pairs, not whole entities. The result keeps the order of the
        // query's order by clause, or the database's order when no criteria are given.
        Map<TeamsIdentifier, String> quicklistIds = null;
		StringBuilder query;
        try
        {
            Session hiberSession = context.getHibernateSession();

            //
            // Build the quicklist query ...
            //
            Map<String, Object> bindParams = new HashMap<String, Object>();

            query = new StringBuilder();
            query.append("select list.userQuickList.listId, list.userQuickList.name ");
            query.append("from UserQuickListEntity list ");
            query.append("where");

            // With includePublic, the owner test and the public flag are wrapped in parentheses,
            // so the module filter added next applies to both. For owner U and module M this gives
            // (owner = U or public = 'Y') and module = M.
            if (includePublic){
                query.append(" (list.userQuickList.ownerUserId = :userId ");   
                bindParams.put("userId", userId);
                query.append(" or list.userQuickList.isPublic = 'Y')");
            }else{
                query.append(" list.userQuickList.ownerUserId = :userId ");   
                bindParams.put("userId", userId);             
            }
            if(moduleId != null) {
                query.append(" and list.userQuickList.moduleId = :moduleId");
                bindParams.put("moduleId", moduleId);
            }
            if (criteria != null) {
            	
            	// For name and owner-name sorts, Oracle, PostgreSQL and HANA order by the
            	// lowercased value, so case does not affect the order there. Other database types
            	// order by the raw column.
            	switch (criteria.getSortParameter()) {
				case CREATE_DATE:
					query.append(" order by list.userQuickList.createDate");
					break;
				case NAME:
				    if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle)
		            {				    
				        query.append(" order by lower(list.userQuickList.name)");
		            }
		            else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql)
		            {
		                query.append(" order by lower(list.userQuickList.name)");
		            }
                    else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
                    {
                        query.append(" order by lower(list.userQuickList.name)");
                    }
		            else
		            {
		                query.append(" order by list.userQuickList.name");
		            }
					break;
				case USER_NAME:
                    if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle)
                    {
                        query.append(" order by lower(list.userQuickList.ownerName)");
                    }
                    else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql)
                    {
                        query.append(" order by lower(list.userQuickList.ownerName)");
                    }
                    else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
                    {
                        query.append(" order by lower(list.userQuickList.ownerName)");
                    }
                    else
                    {
                        query.append(" order by list.userQuickList.ownerName");
                    }
					break;
				}
            	
            	// A true sort order means ascending. The direction is appended after whichever
            	// order by clause the switch produced.
            	if (criteria.getSortOrder())
            		query.append(" asc ");
            	else
            		query.append(" desc ");
            }

            Query q = hiberSession.createQuery(query.toString());

            //
            // Do we have a starting point to page from ?
            //
            if (startIndex > 0) {
                q.setFirstResult(startIndex);
            }

            //
            // Do we have a max rows to be returned ?
            //
            if (count > 0) {
                q.setMaxResults(count);
            }

            //
            // Bind all the query parameters.
            //
            for (Map.Entry<String, Object> bindParam : bindParams.entrySet()) {
                // Each value is bound with the typed setter that matches its runtime class, and
                // setParameter is the fallback. moduleId, a String, goes through setString.
                if (bindParam.getValue() instanceof BigInteger) {
                    q.setBigInteger(bindParam.getKey(), (BigInteger)bindParam.getValue());
                }
                if (bindParam.getValue() instanceof Long) {
                    q.setLong(bindParam.getKey(), (Long)bindParam.getValue());
                }
                else if (bindParam.getValue() instanceof Integer) {
                    q.setInteger(bindParam.getKey(), (Integer)bindParam.getValue());
                }
                else if (bindParam.getValue() instanceof String) {
                    q.setString(bindParam.getKey(), (String)bindParam.getValue());
                }
                else if (bindParam.getValue() instanceof Boolean) {
                    q.setBoolean(bindParam.getKey(), (Boolean)bindParam.getValue());
                }
                else if (bindParam.getValue() instanceof Date) {
                    q.setDate(bindParam.getKey(), (Date)bindParam.getValue());
                }
                else {
                    q.setParameter(bindParam.getKey(), bindParam.getValue());
                }
            }
            
            // Each row is an Object[] of {listId, name}, in the order of the two selected columns.
            List<Object[]>result = q.list();
			// LinkedHashMap keeps the rows in query order. A repeated id would keep its first
			// position and take the last name seen.
			quicklistIds = new LinkedHashMap<TeamsIdentifier, String>(result.size());
			for (Object[]r : result)
			{
				quicklistIds.put((TeamsIdentifier)r[0], (String)r[1]);
			}
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when retrieve quicklists for a user.", e);
        }
        
		return quicklistIds;		
	}

	/**
	 * Loads each list by the map's keys, in the map's iteration order, with one query per id. The
	 * names in the map are not used, and an id with no stored list adds a null entry.
	 */
	@SuppressWarnings("unchecked")
	public List<UserQuickListEntity> retrieveQuickListsByIds(
			Map<TeamsIdentifier, String> idMap, StorageContext context) 
		throws BaseTeamsException
	{
		 List<UserQuickListEntity> quicklists = new ArrayList<UserQuickListEntity>();	 
		 try{
			for (TeamsIdentifier id: idMap.keySet()){
				//Retrieve each quicklist by its identifier
				UserQuickListEntity quicklist = retrieveQuickListById(id, context);
				quicklists.add(quicklist);
			}    			
	    }catch(HibernateException he){
	    	throw new BaseTeamsException("message.error.set.database.error",
	    		"Database error when getting quicklist by Ids", he);
	    }			
		return quicklists;
	}
	
	
	
	/**
	 * Returns the rows of the named members query for the list. The result is empty when the list
	 * has no members.
	 */
	@SuppressWarnings("unchecked")
	public List<UserQuickListUser> retrieveQuickLstUsers(
		TeamsIdentifier listId, StorageContext context) 
		throws BaseTeamsException
	{
		List<UserQuickListUser> users = new ArrayList<UserQuickListUser>();
		try{
			Session hiberSession = context.getHibernateSession();
		    Query q =
                hiberSession.getNamedQuery(RETRIEVE_USER_QUICKLIST_USERS_QUERY);
		    q.setParameter("listId", listId);
		    users = (List<UserQuickListUser>)q.list();
		}catch(HibernateException he){
	    	throw new BaseTeamsException("message.error.set.database.error",
	    		"Database error when getting quicklist users", he);
	    }	
		return users;		
	}

	
	/**
	 * Loads the entity first because Hibernate deletes an entity instance, not an id. An unknown
	 * id is ignored, and the flush makes the delete happen right away.
	 */
	public void removeQuickList(TeamsIdentifier listId, StorageContext context) 
	   throws BaseTeamsException
	{	
		try{
			Session hiberSession = context.getHibernateSession();
			UserQuickListEntity quickList = retrieveQuickListById(listId, context);
			if (quickList != null)
			{
				hiberSession.delete(quickList);
				hiberSession.flush();
			}
		}
		catch(HibernateException he)
		{
	    	throw new BaseTeamsException("message.error.set.database.error",
	    		"Database error when removing quicklist", he);			
		}
	}
	
	/**
	 * The list passed in replaces the stored entity's list as a whole. setUserQuickList puts the
	 * entity's id back onto it, and an id with no stored list makes the call do nothing.
	 */
	public void updateQuickList(UserQuickList list, StorageContext context) throws BaseTeamsException
	{
		try{
			Session hiberSession = context.getHibernateSession();
			UserQuickListEntity quickList = retrieveQuickListById(list.getListId(), context);
			if (quickList != null)
			{
				quickList.setUserQuickList(list);
				hiberSession.save(quickList);
				hiberSession.flush();
			}
		}
		catch(HibernateException he)
		{
	    	throw new BaseTeamsException("message.error.set.database.error",
	    		"Database error when updating quicklist", he);			
		}
	}
}
