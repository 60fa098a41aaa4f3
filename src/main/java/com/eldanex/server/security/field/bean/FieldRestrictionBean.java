/*
 * Stateless session bean, exposed through both a local and a remote interface, for reading and
 * changing field restrictions and their links to user groups. Every public method follows the same
 * pattern. It builds one task object from the field-restriction task package and runs it through
 * the inherited executeTask with the caller's SecuritySession. It turns an unsuccessful TaskResult
 * into a BaseTeamsException carrying a message key and default text. Otherwise it casts the task's
 * result object to the method's return type. The bean keeps no state between calls, so methods can
 * be called in any order.
 */
package com.eldanex.server.security.field.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.security.field.interfaces.FieldRestrictionService;
import com.eldanex.security.field.interfaces.FieldRestrictionServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.field.task.AddFieldRestrictionToUserGroupTask;
import com.eldanex.server.security.field.task.CreateNewRestirctionTask;
import com.eldanex.server.security.field.task.DeleteFieldRestrictionTask;
import com.eldanex.server.security.field.task.GetAllFieldRestrictionNamesTask;
import com.eldanex.server.security.field.task.GetAllFieldRestrictionTask;
import com.eldanex.server.security.field.task.GetFieldRestrictionNameMapTask;
import com.eldanex.server.security.field.task.GetFieldRestrictionsByIdTask;
import com.eldanex.server.security.field.task.GetFieldRestrictionsByNameTask;
import com.eldanex.server.security.field.task.GetFieldRestrictionsForUserGroupTask;
import com.eldanex.server.security.field.task.GetFieldRestrictionsForUserTask;
import com.eldanex.server.security.field.task.RemoveFieldRestrictionFromUserGroupTask;
import com.eldanex.server.security.field.task.UpdateFieldRestrictionTask;
import com.eldanex.user.UserIdentifier;

import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Session bean implementation class FieldRestrictionBean
 */
@Stateless
@Local(FieldRestrictionServiceLocal.class)
@Remote(FieldRestrictionService.class)
@Resources({
    // Class-level resource declarations add named references (a JDBC data source, a JMS XA
    // connection factory and an event destination) to the bean's component environment, each
    // mapped to a server JNDI lookup name; nothing here injects them into fields.
    @Resource(type=DataSource.class,
            name="jdbc/teamsdb",
            lookup="java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class,
            name = "jms/eldanex/XAConnectionFactory",
            lookup="java:jboss/jms/JmsXA"),
    @Resource(type = Destination.class,
            name = "jms/eldanex/EventDest",
            lookup = "java:global/jms/TEAMS/events")
})
public class FieldRestrictionBean  extends TeamsSessionBean {

	 // Shared by all methods only for the entry (">>>") and exit ("<<<") debug lines.
	 private static final Log log = LogFactory.getLog(FieldRestrictionBean.class);
	 
	 /**
	 * Get all the existing field restrictions.
	 * 
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<FieldRestriction> getAllFieldRestrictions(SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "getAllFieldRestrictions";
			log.debug(">>>"+FUNC_NAME);
			
			// The task takes no arguments, so every restriction visible to the task is returned;
			// filtering, if any, is left to the task.
			GetAllFieldRestrictionTask task = new GetAllFieldRestrictionTask();
			
			// Runs the task through the base session bean with the caller's session; any exception
			// the task throws propagates unchanged, while an unsuccessful result is handled just
			// below.
			TaskResult result = super.executeTask(task,session);
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user", "Unable to get field restriction for user");
			}
			
			// Unchecked cast; it holds only because the task's result object is a list of
			// FieldRestriction, and any other type would fail here with ClassCastException.
			List<FieldRestriction> restrList = (List<FieldRestriction>)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			
			return restrList;

	    }
	
	 /**
	 * Get all the  field restriction names.
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	 public List<String> getAllFieldRestrictionNames(SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "getAllFieldRestrictions";
			log.debug(">>>"+FUNC_NAME);
			
			GetAllFieldRestrictionNamesTask task = new GetAllFieldRestrictionNamesTask();
			
			// Failure reuses the same message key and text as getAllFieldRestrictions, so callers
			// cannot tell the two failures apart by key.
			TaskResult result =super.executeTask(task,session);
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user", "Unable to get field restriction for user");
			}
			
			List<String> nameList = (List<String>)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			
			return nameList;

	    }
	 
	 /**
	 * Get a list of field restrictions by IDs.
	 * @param restrictionIds
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<TeamsNumberIdentifier, FieldRestriction> getFieldRestrictionsById(List<TeamsNumberIdentifier> restrictionIds, SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "getFieldRestrictionsById";
			log.debug(">>>"+FUNC_NAME);
			
			// The list of ids is passed straight to the task, so duplicates and empty lists are
			// handled, or not, by that task.
			GetFieldRestrictionsByIdTask task = new GetFieldRestrictionsByIdTask(restrictionIds);
			
			TaskResult result = super.executeTask(task, session);
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to get field restriction ");
			}
			
			// The map is keyed by restriction id, letting callers look up each requested id;
			// whether a missing id gets an entry is decided by the task.
			Map<TeamsNumberIdentifier, FieldRestriction> restrList = (Map<TeamsNumberIdentifier, FieldRestriction>)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			
			return restrList;

	    }
	 
	 /** 
	 * Get a list of field restrictions by names.
	 * @param restrictionNames
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<String, FieldRestriction> getFieldRestrictionsByName(List<String> restrictionNames, SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "getFieldRestrictionsByName";
			log.debug(">>>"+FUNC_NAME);
			
			// Name-based counterpart of getFieldRestrictionsById; names are passed through
			// unchanged.
			GetFieldRestrictionsByNameTask task = new GetFieldRestrictionsByNameTask(restrictionNames);
			
			TaskResult result = super.executeTask(task, session);
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to get field restriction ");
			}
			
			// Keyed by restriction name rather than by id.
			Map<String, FieldRestriction> restrList = (Map<String, FieldRestriction>)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			
			return restrList;

	    }
	 
	 /**
	 * Get a list of field restrictions for a given user. 
	 * @param userId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<FieldRestriction> getFieldRestrictionsForUser(UserIdentifier userId, SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "getFieldRestrictionsForUser";
			log.debug(">>>"+FUNC_NAME);
			
			// The task receives only the user id; working out the user's groups and their
			// restrictions happens inside the task.
			GetFieldRestrictionsForUserTask task = new GetFieldRestrictionsForUserTask(userId);
			
			TaskResult result = super.executeTask(task,session);
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user", "Unable to get field restriction for user");
			}
			
			List<FieldRestriction> restrList = (List<FieldRestriction>)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			
			return restrList;

	    }
	 
	 /**
	 * Get a list of field restrictions for a given user group.
	 * @param userGroupId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<FieldRestriction> getFieldRestrictionsForUserGroup(TeamsNumberIdentifier userGroupId, SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "getFieldRestrictionsForUserGroup";
			log.debug(">>>"+FUNC_NAME);
			
			// Returns restrictions attached to the given group id only, as the task defines them.
			GetFieldRestrictionsForUserGroupTask task = new GetFieldRestrictionsForUserGroupTask(userGroupId);
			
			TaskResult result = super.executeTask(task,session);
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user-group", "Unable to get field restriction for user group");
			}
			
			List<FieldRestriction> restrList = (List<FieldRestriction>)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			
			return restrList;

	    }
	 
	 /**
	 * Adds field restrictions for given user group. 
	 * @param userGroupId
	 * @param restrictionIds
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void addFieldRestrictionsToUserGroup(TeamsNumberIdentifier userGroupId, Set<TeamsNumberIdentifier> restrictionIds, SecuritySession session) throws BaseTeamsException {
			final String FUNC_NAME = "addFieldRestrictionsToUserGroup";
			log.debug(">>>"+FUNC_NAME);
			
			// Constructor order is restriction ids first, then group id; the two-argument form
			// leaves createFlag false, so the task runs its user-group edit check unless the
			// request suppresses permission checks.
			AddFieldRestrictionToUserGroupTask task = new AddFieldRestrictionToUserGroupTask(restrictionIds, userGroupId);
			
			// An unsuccessful result is reported to the caller.
			TaskResult result = super.executeTask(task, session);
			if(!result.isResultSuccessful())
			{
				throw new BaseTeamsException("message.error.security.field.cannot-add-restriction", "Unable to add field restrictions to user group");
			}
			  
			// Success produces no return value; reaching this line means the task reported
			// success.
			log.debug("<<<"+FUNC_NAME);

	    }
	 
	 /**
	 * Creates field restriction
	 *   
	 * @param restriction - Field restriction to be created 
	 * @param session - Security session associated with user
	 * @return TeamsNumberIdentifier - Field restriction Id
	 */
	
	public TeamsNumberIdentifier createFieldRestriction(FieldRestriction restriction, SecuritySession session) throws BaseTeamsException {
			
			final String FUNC_NAME = "getChildContainers";
			TaskResult result;	
			
			log.debug(">>>"+FUNC_NAME);
			
			// The restriction object is handed to the task as is; the new id is produced by the
			// task, not by the caller.
			CreateNewRestirctionTask task = new CreateNewRestirctionTask(restriction);
			result = super.executeTask(task,session);  
			  
			if(!result.isResultSuccessful())
			{	       
				   throw new BaseTeamsException("message.error.security.field.cannot-create-restriction", "Unable to create new field restriction");
			}
			// The task's result object must be the new restriction's TeamsNumberIdentifier for
			// this cast to succeed.
			TeamsNumberIdentifier id=(TeamsNumberIdentifier)result.getResultObject();
			log.debug("<<<"+FUNC_NAME);
			return id;
	}
	  
	/*
	 * This method Creates a map with FieldRestriction Names as Keys to NumberId as value.
	 */
	public Map<String, TeamsNumberIdentifier> getFieldRestrictionNameMap(SecuritySession session) throws BaseTeamsException {
		final String FUNC_NAME = "getFieldRestrictionNameMap";
		log.debug(">>>"+FUNC_NAME);
		
		// No arguments; the task builds the whole name-to-id map in one call.
		GetFieldRestrictionNameMapTask task = new GetFieldRestrictionNameMapTask();
		
		TaskResult result = super.executeTask(task, session);
		  
		if(!result.isResultSuccessful())
		{	       
			   throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to get field restriction ");
		}
		
		// Keys are restriction names and values their ids, the reverse direction of
		// getFieldRestrictionsById's lookup.
		Map<String, TeamsNumberIdentifier> restrList = (Map<String, TeamsNumberIdentifier>)result.getResultObject();
		log.debug("<<<"+FUNC_NAME);
		
		return restrList;
    }
	 
	/**
	 * Removes a field restriction from a user group.    
	 * @param userGroupId
	 * @param restrictionId - Id of the field restriction to be removed 
	 * @param session - Security session associated with user
	 */
	public void removeRestrictionFromUsergroup(TeamsNumberIdentifier userGroupId, TeamsNumberIdentifier restrictionId,
			SecuritySession session) throws BaseTeamsException {

			final String FUNC_NAME = "removeRestrictionFromUsergroup";
			log.debug(">>>"+FUNC_NAME);
			
			// As with adding, the restriction id comes before the group id in the constructor.
			RemoveFieldRestrictionFromUserGroupTask task = new RemoveFieldRestrictionFromUserGroupTask(restrictionId, userGroupId);
			
			// As with adding, an unsuccessful result is reported to the caller.
			TaskResult result = super.executeTask(task, session);
			if(!result.isResultSuccessful())
			{
				throw new BaseTeamsException("message.error.security.field.error-deleting-restriction-from-user-group", "Unable to remove field restriction from user group");
			}
			  
			log.debug("<<<"+FUNC_NAME);
	
	}
	 
	/**
	 * Deletes field restriction
	 *   
	 * @param restrictionId - Id of field restriction to be deleted
	 * @param session - Security session associated with user
	 */
	
	public void deleteFieldRestriction(TeamsNumberIdentifier restrictionId, SecuritySession session) throws BaseTeamsException {
		
		final String FUNC_NAME = "deleteFieldRestriction";
		log.debug(">>>"+FUNC_NAME);
		
		// Deletes the restriction itself by id; any group links are left for the task to deal
		// with.
		DeleteFieldRestrictionTask task = new DeleteFieldRestrictionTask(restrictionId);
		
		TaskResult result = super.executeTask(task, session);
		if(!result.isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction", "Unable to delete field restriction");
		}
		  
		log.debug("<<<"+FUNC_NAME);
		
	}
	
	
	/**
	 * Update field restriction
	 *   
	 * @param restriction - Field restriction to be updated
	 * @param session - Security session associated with user
	 */
	public void updateFieldRestriction(FieldRestriction restriction, SecuritySession session) throws BaseTeamsException {
		
		final String FUNC_NAME = "updateFieldRestriction";
		log.debug(">>>"+FUNC_NAME);
		
		// The whole FieldRestriction object is passed; the task decides which record it identifies
		// and which fields it writes.
		UpdateFieldRestrictionTask task = new UpdateFieldRestrictionTask(restriction);
		
		TaskResult result = super.executeTask(task, session);
		if(!result.isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.security.field.cannot-update-restriction", "Unable to update field restriction");
		}
		  
		log.debug("<<<"+FUNC_NAME);
		
	}
}
