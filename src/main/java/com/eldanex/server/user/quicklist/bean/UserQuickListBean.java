package com.eldanex.server.user.quicklist.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.quicklist.task.AddUsersToQuickListTask;
import com.eldanex.server.user.quicklist.task.CreateUserQuickListTask;
import com.eldanex.server.user.quicklist.task.DeleteUserQuickListTask;
import com.eldanex.server.user.quicklist.task.RemoveUsersFromQuickListTask;
import com.eldanex.server.user.quicklist.task.RetieveQuickListByIdTask;
import com.eldanex.server.user.quicklist.task.RetrieveQuickListUsersTask;
import com.eldanex.server.user.quicklist.task.RetrieveQuickListsByUserTask;
import com.eldanex.server.user.quicklist.task.UpdateQuickListUserTask;
import com.eldanex.server.user.quicklist.task.UpdateUserQuickListTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.QuickListSortCriteria;
import com.eldanex.user.quicklist.UserQuickList;
import com.eldanex.user.quicklist.UserQuickListUser;
import com.eldanex.user.quicklist.interfaces.UserQuickListService;
import com.eldanex.user.quicklist.interfaces.UserQuickListServiceLocal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each public method builds one task and runs it through the inherited executeTask, which receives
 * the caller's security session.
 */
@Stateless
@Local(UserQuickListServiceLocal.class)
@Remote(UserQuickListService.class)
@javax.annotation.Resources
({
    // These resource bindings declare the database, JMS connection factory and event destination
    // names that the inherited task machinery looks up.
    @javax.annotation.Resource(type=DataSource.class, name="jdbc/teamsdb", 
            lookup="java:jboss/jdbc/teamsdb"),
    @javax.annotation.Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", 
            lookup="java:jboss/jms/JmsXA"),
	@javax.annotation.Resource(type=Destination.class, name="jms/eldanex/EventDest",
			lookup="java:global/jms/TEAMS/events")
})
/**
 *  Implementation of Bean implementing {@link UserQuickListService} 
 */
public class UserQuickListBean extends TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(UserQuickListBean.class);
    	
	/**
	 * Creates a quick list
	 * @param 
	 * 		quicklist 
	 * 			user quicklist to create
	 * @param session
	 * 			the security session
	 * @throws 
	 * 		BaseTeamsException
	 */
	public TeamsIdentifier createQuickList(UserQuickList quicklist, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>createQuickList");
		
		CreateUserQuickListTask task = new CreateUserQuickListTask(quicklist);	
		// The identifier comes from the task result; the storage manager returns the quick list's
		// id after the save.
		TaskResult<TeamsIdentifier> result = super.executeTask(task, session);
		log.debug("<<<createQuickList");

		return result.getResultObject();		
	}

	/**
	 * Retrieve a list of quicklists for this user
	 * @param 
	 * 		userId  
	 * 			user identifier
	 * @param
	 * 		moduleId 
	 * 			module identifier
     * @param
     *      includePublic
     *          return public quicklists
	 * @param criteria
	 * 			Defines sort parameter and sort direction
	 * @param startIndex
	 * 			Starting position to retrieve sets (0 based)
	 * @param count
	 * 			Max rows returned.
	 * @param session
	 * 			Security Session
	 * @return List of quicklists
	 * @throws 
	 * 		BaseTeamsException
	 */
	public List<UserQuickList> getQuickLists(UserIdentifier userId, String moduleId
	        , boolean includePublic, QuickListSortCriteria criteria
			, int startIndex, int count, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>getQuickLists");
		
		// Paging and sort values are passed through unchanged; a startIndex or count of zero or
		// less means no offset or no row limit in the storage query.
		RetrieveQuickListsByUserTask task = new RetrieveQuickListsByUserTask(userId, moduleId
		        , includePublic, criteria, startIndex, count);

		
		// Lists come back in the order produced by the storage query, which is unordered when
		// criteria is null.
		TaskResult<List<UserQuickList>> result = super.executeTask(task, session);
		log.debug("<<<getQuickLists");

		return result.getResultObject();		
	}

	/**
	 * Retrieve quicklist given an id
	 * @param  
	 * 		quicklistId
	 * 			user quicklist identifier
	 * @param session
	 * 			the security session
	 * @return 
	 * 		UserQuickList Return the quicklist object
	 * @throws BaseTeamsException
	 */
	public UserQuickList retrieveQuickListById(TeamsIdentifier quicklistId, 
			SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>retrieveQuickListById");
		
		// The task class name is spelled as declared; renaming it here alone would not compile.
		RetieveQuickListByIdTask task = new RetieveQuickListByIdTask(quicklistId);
		TaskResult<UserQuickList> result = super.executeTask(task, session);
		log.debug("<<<retrieveQuickListById");
		// The result object may be null when no quick list has the given id.
		return result.getResultObject();
	}
	
	/**
	 * Update the quick list for the user.
	 * @param 
	 * 		quicklist  
	 * 			user quicklist to update.
	 * @param session 
	 * 			Security Session.
	 * @throws 
	 * 		BaseTeamsException
	 */
	public void updateQuickList(UserQuickList quickList, SecuritySession session) 
			throws BaseTeamsException
	{		
		log.debug(">>>updateQuickList");
		
		UpdateUserQuickListTask task = new UpdateUserQuickListTask(quickList);
		// The task result is ignored, so a missing list shows up only if the task throws.
		super.executeTask(task, session);
		log.debug("<<<updateQuickList");
	}

	/**
	 * Delete the quick list for the user.
	 * @param 
	 * 		quickListId
	 * 			Quick list identifier
	 *  @param session 
	 *  		Security Session.
	 */
	public void deleteQuickList(TeamsIdentifier quickListId, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>deleteQuickList");
		
		DeleteUserQuickListTask task = new DeleteUserQuickListTask(quickListId);
		// Deleting an id that matches no stored list is a no-op at the storage level.
		super.executeTask(task, session);
		log.debug("<<<deleteQuickList");		
	}
	
	/**
	 * Add multiple users to a quick list
	 * @param 
	 * 		quicklistId
	 * 			quick list identifier
	 * @param 
	 * 		users
	 * 			List of users to add
	 * @throws 
	 * 		BaseTeamsException
	 */
	public void addUsersToQuickList(TeamsIdentifier quicklistId
			, List<UserQuickListUser> users, SecuritySession session)
	throws BaseTeamsException
	{
		log.debug(">>>addUsersToQuickList");
		
		// Every user in the list is stamped with this quick list id before being saved,
		// overwriting any id already set on them.
		AddUsersToQuickListTask task = new AddUsersToQuickListTask(quicklistId, users);
		super.executeTask(task, session);
		log.debug("<<<addUsersToQuickList");			
	}
	
	/**
	 * Remove users from a quicklist
	 * @param 
	 * 		quickListId
	 * 			quicklist identifier
	 * @param 
	 * 		userIds
	 * 			list of UserIdentifiers
	 * @throws 
	 * 		BaseTeamsException
	 */
	public void removeUsersFromQuickList(TeamsIdentifier quickListId
			, List<UserIdentifier> userIds, SecuritySession session)
	throws BaseTeamsException
	{
		log.debug(">>>removeUsersFromQuickList");
		
		// Identifiers that are not members of the list are skipped instead of raising an error.
		RemoveUsersFromQuickListTask task = new RemoveUsersFromQuickListTask(quickListId, userIds);
		super.executeTask(task, session);
		log.debug("<<<removeUsersFromQuickList");			
	}
	
	/**
	 * Update a quicklist user
	 * @param 
	 * 		user
	 * 			User to update
	 * @param 
	 * 		session
	 * 			Security session
	 * @throws 
	 * 		BaseTeamsException
	 */
	public void updateQuickListUser(UserQuickListUser user, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>updateQuickListUser");
		
		// Only the two data fields are copied onto the stored user; the user is found by its quick
		// list id and user id together.
		UpdateQuickListUserTask task = new UpdateQuickListUserTask(user);
		super.executeTask(task, session);
		log.debug("<<<updateQuickListUser");			
	}
	
	/**
	 * Retrieve all users in a quicklist
	 * @param 
	 * 		quickListId
	 * 			Quicklist identifier
	 * @param 
	 * 		session
	 * 			Security session
	 * @return List of UserQuickListUsers
	 * @throws 
	 * 		BaseTeamsException 
	 */
	public List<UserQuickListUser> getQuickListUsers(TeamsIdentifier quickListId, SecuritySession session)
		throws BaseTeamsException
	{	
		log.debug(">>>getQuickListUsers");
		
		RetrieveQuickListUsersTask task = new RetrieveQuickListUsersTask(quickListId);
		TaskResult<List<UserQuickListUser>> result = super.executeTask(task, session);
		log.debug("<<<getQuickListUsers");
		
		return result.getResultObject();			
	}
}
