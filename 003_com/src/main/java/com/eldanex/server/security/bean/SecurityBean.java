/*
 * Exposes user-group operations as a clustered stateless session bean by turning each call into a
 * single task object and running it through the inherited executeTask together with the caller's
 * SecuritySession. Every method follows the same path: it logs an entry message, builds the
 * matching task from its arguments and executes it. Query methods then cast the TaskResult's
 * result object to the declared return type. The bean keeps no per-call state; its only field is
 * the shared static logger.
 */
package com.eldanex.server.security.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityService;
import com.eldanex.security.interfaces.SecurityServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.AddUserGroupAdministratorsTask;
import com.eldanex.server.security.task.AddUserGroupUsersTask;
import com.eldanex.server.security.task.DeleteUserGroupTask;
import com.eldanex.server.security.task.LockUserGroupTask;
import com.eldanex.server.security.task.RemoveUserGroupAdministratorsTask;
import com.eldanex.server.security.task.RemoveUserGroupUsersTask;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.security.task.RetrieveConfiguredOtdsDomainsTask;
import com.eldanex.server.security.task.RetrieveRootUserGroupsTask;
import com.eldanex.server.security.task.RetrieveSystemRootUserGroupTask;
import com.eldanex.server.security.task.RetrieveUserGroupAdministratorGroupIds;
import com.eldanex.server.security.task.RetrieveUserGroupAdministratorsTask;
import com.eldanex.server.security.task.RetrieveUserGroupByOtdsMappingTask;
import com.eldanex.server.security.task.RetrieveUserGroupChildGroupsTask;
import com.eldanex.server.security.task.RetrieveUserGroupFromOtdsWithFilterTask;
import com.eldanex.server.security.task.RetrieveUserGroupParentageTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.server.security.task.RetrieveUserGroupsByNameTask;
import com.eldanex.server.security.task.RetrieveUserGroupsByPathTask;
import com.eldanex.server.security.task.RetrieveUserGroupsMappingInfoForDomian;
import com.eldanex.server.security.task.RetrieveUserGroupsTask;
import com.eldanex.server.security.task.RetrieveUsersForOtdsGroupTask;
import com.eldanex.server.security.task.UnLockUserGroupTask;
import com.eldanex.server.security.task.UpsertUserGroupTask;
import com.eldanex.user.UserIdentifier;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local(value=SecurityServiceLocal.class)
@Remote(value=SecurityService.class)
@Resources ({	
    // Each entry binds a component-environment name on the left to the global JNDI name in
    // mappedName: a database, an XA-capable JMS connection factory and an event destination.
    @Resource(name="jdbc/teamsdb", type=DataSource.class, mappedName="java:/jdbc/teamsdb"),
    @Resource(name="jms/eldanex/XAConnectionFactory", type= ConnectionFactory.class, mappedName="java:/JmsXA"),
    @Resource(name="jms/eldanex/EventDest", type= Destination.class, mappedName="TEAMS/events")
})
@Clustered
public class SecurityBean extends TeamsSessionBean
{
   // Static and shared by all bean instances; the logger keeps no per-call state.
   private static final Log log = LogFactory.getLog(SecurityBean.class);

   // Returns nothing, so a failure reaches the caller only as the BaseTeamsException propagated
   // from executeTask.
   public void lockUserGroup(TeamsNumberIdentifier userGroupId, SecuritySession securitySession) throws BaseTeamsException
   {
      // The method-name string only feeds the debug line below and is never passed to the task;
      // the same holds in every method that follows this pattern.
      final String method = "LockUserGroup";
      log.debug(method);
      
      TeamsTask task = new LockUserGroupTask(userGroupId); 
      executeTask(task, securitySession);
   }

   // failSilently is a boxed Boolean handed unchanged to the task, so a null reaches
   // UnLockUserGroupTask as is, and how each value is treated is decided there.
   public void unLockUserGroup(TeamsNumberIdentifier userGroupId, Boolean failSilently, SecuritySession securitySession) throws BaseTeamsException
   {
      final String method = "UnLockUserGroup";
      log.debug(method);

      TeamsTask task = new UnLockUserGroupTask(userGroupId, failSilently); 
      executeTask(task, securitySession);
   }

   public List retrieveUserGroups(List groupIDs, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveUserGroup";
      log.debug(method);

      // Unlike the other tasks here, this one also receives the SecuritySession in its
      // constructor, in addition to the session given to executeTask.
      TeamsTask task = new RetrieveUserGroupsTask(groupIDs, securitySession); 
      TaskResult result = executeTask(task, securitySession);
            
      // The raw List carries whatever elements the task stored, with no element check. A null
      // result object comes back as null, because casting null never throws.
      return (List) result.getResultObject();      
   }
            
   public UserGroup retrieveSystemRootUserGroup(SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveSystemRootUserGroup";
      log.debug(method);
      
      // Takes no arguments, so the task alone decides which group is returned as the system root.
      TeamsTask task = new RetrieveSystemRootUserGroupTask(); 
      TaskResult result = executeTask(task, securitySession);
      
      // If the task produced any other type, this cast throws ClassCastException, and it does so
      // only after the task has already run.
      return (UserGroup) result.getResultObject();      
   }

   public List retrieveRootUserGroups(SecuritySession securitySession) throws BaseTeamsException
   {
      final String method = "RetrieveRootUserGroups";
      log.debug(method);
            
      TeamsTask task = new RetrieveRootUserGroupsTask(); 
      TaskResult result = executeTask(task, securitySession);
      
      return (List) result.getResultObject();
   } 

   public List retrieveUserGroupChildGroups(TeamsNumberIdentifier groupID, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveUserGroupChildGroups";
      log.debug(method);
                  
      TeamsTask task = new RetrieveUserGroupChildGroupsTask(groupID); 
      TaskResult result = executeTask(task, securitySession);
            
      return (List) result.getResultObject();
   }

   public List retrieveUserGroupParentage(TeamsNumberIdentifier groupID, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveUserGroupParentage";
      log.debug(method);
      
      TeamsTask task = new RetrieveUserGroupParentageTask(groupID); 
      TaskResult result = executeTask(task, securitySession);
            
      return (List) result.getResultObject();
   }            

   public UserGroup[] retrieveAllUserGroups(SecuritySession securitySession) throws BaseTeamsException
   {
      // Entry and exit markers bracket the call, and the exit line is skipped when executeTask
      // throws, so a ">>>" line without its "<<<" partner marks a call that threw or has not yet
      // returned.
      log.debug(">>>RetrieveAllUserGroups");
            
      TeamsTask task = new RetrieveAllUserGroupsTask(); 
      TaskResult result = executeTask(task, securitySession);
            
      log.debug("<<<RetrieveAllUserGroups");
      // Returns an array rather than a List, unlike most of the other group queries here.
      return (UserGroup[]) result.getResultObject();      
   }
      
   public List retrieveUserGroupUsers(TeamsNumberIdentifier groupID, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveUserGroupUsers";
      log.debug(method);
                  
      TeamsTask task = new RetrieveUserGroupUsersTask(groupID); 
      TaskResult result = executeTask(task, securitySession);
            
      return (List) result.getResultObject();
   }      

   public List retrieveUserGroupAdministrators(TeamsNumberIdentifier groupID, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveUserGroupAdministrators";
      log.debug(method);

      TeamsTask task = new RetrieveUserGroupAdministratorsTask(groupID); 
      TaskResult result = executeTask(task, securitySession);
            
      return (List) result.getResultObject();
   }
            
   public TeamsNumberIdentifier createUserGroup(TeamsNumberIdentifier parentGroupID, UserGroup group, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "CreateUserGroup";
      log.debug(method);

      // Create and update share UpsertUserGroupTask. Here a parent id is supplied, and the result
      // object is read back as the new group's identifier.
      TeamsTask task = new UpsertUserGroupTask(parentGroupID, group); 
      TaskResult result = executeTask(task, securitySession);
            
      return (TeamsNumberIdentifier) result.getResultObject();
   }
 
   public void updateUserGroup(UserGroup group, SecuritySession securitySession) throws BaseTeamsException
   {
      final String method = "UpdateUserGroup";
      log.debug(method);

      // Passing null as the parent is what separates update from create at this level; any result
      // object the task produces is discarded.
      TeamsTask task = new UpsertUserGroupTask(null, group); 
      executeTask(task, securitySession);
   }

   public void deleteUserGroup(TeamsNumberIdentifier groupId, SecuritySession securitySession) throws BaseTeamsException
   {
      final String method = "DeleteUserGroup";
      log.debug(method);

      TeamsTask task = new DeleteUserGroupTask(groupId); 
      executeTask(task, securitySession);
   }   

   public void addUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "AddUserGroupUsers";
      log.debug(method);

      // This is the two-argument constructor; addEldanexUserGroupUsers passes an extra true to the
      // same task class.
      TeamsTask task = new AddUserGroupUsersTask(groupId, users); 
      executeTask(task, securitySession);
   }            

   public void addEldanexUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession securitySession) 
	      throws BaseTeamsException
	   {
	      final String method = "AddEldanexUserGroupUsers";
	      log.debug(method);

	      // Uses the same task as addUserGroupUsers with a third argument of true; what that flag
	      // changes is decided inside AddUserGroupUsersTask.
	      TeamsTask task = new AddUserGroupUsersTask(groupId, users,true); 
	      executeTask(task, securitySession);
	   }
   
   public void removeUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RemoveUserGroupUsers";
      log.debug(method);
            
      // This is the two-argument form; removeEldanexUserGroupUsers below builds the same task with
      // an extra true.
      TeamsTask task = new RemoveUserGroupUsersTask(groupId, users); 
      executeTask(task, securitySession);
      
   }            

   public void removeEldanexUserGroupUsers(TeamsNumberIdentifier groupId, List users, SecuritySession securitySession) 
   	      throws BaseTeamsException
   	   {
	   final String method = "removeEldanexUserGroupUsers";
   	   log.debug(method);
                  
   	   // Uses the same task as removeUserGroupUsers with the third argument set to true, mirroring
   	   // the add variant above.
   	   TeamsTask task = new RemoveUserGroupUsersTask(groupId, users,true); 
   	   executeTask(task, securitySession);
   	   
   	 }
   
   public void addUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "AddUserGroupAdministrators";
      log.debug(method);

      // Administrators are handled by their own add and remove tasks, separate from the plain
      // membership tasks above.
      TeamsTask task = new AddUserGroupAdministratorsTask(groupId, users);
      executeTask(task, securitySession); 
   }            

   public void removeUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RemoveUserGroupAdministrators";
      log.debug(method);
            
      TeamsTask task = new RemoveUserGroupAdministratorsTask(groupId, users); 
      executeTask(task, securitySession);
   } 

   public List retrieveUserGroupAdministratorGroupIds(String userId, SecuritySession securitySession) 
      throws BaseTeamsException
   {
      final String method = "RetrieveUserGroupAdministratorGroupIds";
      log.debug(method);
            
      // The user is identified by a plain String rather than a TeamsNumberIdentifier, and the
      // result comes back as a raw, unchecked List.
      TeamsTask task = new RetrieveUserGroupAdministratorGroupIds(userId); 
      TaskResult result = executeTask(task, securitySession);
            
      return (List) result.getResultObject();
   }
   
   public UserGroup[] retrieveUserGroupsByName(String userGroupName, SecuritySession securitySession)
		   throws BaseTeamsException
   {
	  log.debug("RetrieveUserGroups (By Name).");
	  
	  TeamsTask task = new RetrieveUserGroupsByNameTask(userGroupName);
	  TaskResult result = executeTask(task, securitySession);
      return (UserGroup[]) result.getResultObject();
   }
   
   public UserGroup[] retrieveUserGroupsByOtdsGroupMapping(String otdsGroupMapping, SecuritySession securitySession)
		   throws BaseTeamsException
   {
	  log.debug("RetrieveUserGroups (By otdsMapping).");
	  
	  // Generics replace the cast: the result type follows from the task's type parameter, so the
	  // compiler checks the return type here.
	  TeamsTask<UserGroup[]> task = new RetrieveUserGroupByOtdsMappingTask(otdsGroupMapping);
	  TaskResult<UserGroup[]> result = executeTask(task, securitySession);
      return result.getResultObject();
   }
   
	public Map<String,String> retrieveUserGroupsMappingInfoForDomain(String domain, SecuritySession securitySession)
			throws BaseTeamsException {
		log.debug(">>>retrieveUserGroupsMappingInfoForDomain");

		Object[] params = { domain, securitySession };

		RetrieveUserGroupsMappingInfoForDomian task = new RetrieveUserGroupsMappingInfoForDomian(domain);
		// The map's keys and values are produced by the task for the given domain; this method
		// returns it as is.
		TaskResult<Map<String,String>> result = executeTask(task, securitySession);

		log.debug("<<<retrieveUserGroupsMappingInfoForDomain");

		return result.getResultObject();
	}
   
   public List<UserGroup> retrieveUserGroupsFromOtdsWithFilter(String filter, int filterCount, SecuritySession securitySession)
		   throws BaseTeamsException
   {
	  log.debug("RetrieveUserGroups (From otds with filter).");
	  
	  // Both filter and filterCount are passed on unchanged, and filterCount gets no range check
	  // at this level.
	  TeamsTask<List<UserGroup>> task = new RetrieveUserGroupFromOtdsWithFilterTask(filter, filterCount);
	  TaskResult<List<UserGroup>> result = executeTask(task, securitySession);
      return result.getResultObject();
   }
   
   public List<String> retrieveConfiguredOtdsDomains(SecuritySession securitySession) throws BaseTeamsException
   {
	   log.debug("Retrieve otds domain information configured");

	   // Needs no input beyond the session; the task supplies the list of configured domain names.
	   TeamsTask<List<String>> task = new RetrieveConfiguredOtdsDomainsTask();
	   TaskResult<List<String>> result = executeTask(task,securitySession);
	   return result.getResultObject();	   
   }
   
   public UserGroup[] retrieveUserGroupsByPath(String userGroupName, SecuritySession securitySession)
		   throws BaseTeamsException
   {
	  log.debug("RetrieveUserGroups (By Path).");
	  
	  // Despite its parameter name, the string is handed to RetrieveUserGroupsByPathTask as the
	  // path to look up.
	  TeamsTask task = new RetrieveUserGroupsByPathTask(userGroupName);
	  TaskResult result = executeTask(task, securitySession);
      return (UserGroup[]) result.getResultObject();
   }
   
   public List<UserIdentifier> getUserIdsForOtdsGroup(String otdsGroupId,SecuritySession securitySession)
		   throws BaseTeamsException
   {
	   log.debug("Retrieve otds domain information configured");

	   TeamsTask<List<String>> task = new RetrieveUsersForOtdsGroupTask(otdsGroupId);
	   // The raw TaskResult and raw List cast let the result through without element-type checks,
	   // so callers get whatever elements the task stored.
	   TaskResult result = executeTask(task, securitySession);
	   return (List) result.getResultObject();	   
   }
}
