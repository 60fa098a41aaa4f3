/*
 * Exposes field-restriction operations as a clustered stateless session bean, reachable through a
 * local and a remote interface. Every public method follows one path: it wraps its arguments in a
 * task object and hands the task and the caller's SecuritySession to executeTask, inherited from
 * TeamsSessionBean. An unsuccessful TaskResult becomes a BaseTeamsException with a message key and
 * a fixed debug text. On success, read methods cast the result object to their return type and
 * write methods return nothing. The bean keeps no per-call state, so its methods need no
 * particular call order.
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
import org.jboss.ejb3.annotation.Clustered;

/**
 * This class creates, updates, deletes and retrieves field restrictions and manages
 * their assignment to user groups.
 *
 */
@Stateless
@Local(FieldRestrictionServiceLocal.class)
@Remote(FieldRestrictionService.class)
@Resources( {
    // These entries bind a JDBC data source, an XA JMS connection factory and an event destination
    // into the bean's environment under the names on the left, mapped to the global names on the
    // right; dropping one means an environment lookup of that name from this bean no longer
    // resolves.
    @Resource(type = javax.sql.DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"
    ),
    @Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory"
        , mappedName = "java:/JmsXA"),
    @Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest"
        , mappedName = "TEAMS/events")
})
@Clustered
public class FieldRestrictionBean extends TeamsSessionBean {
    // Static and shared by all instances; as the only field it keeps the bean free of state
    // between calls.
    private static final Log log=LogFactory.getLog(FieldRestrictionBean.class);
        
    /**
     * Gets all field restrictions
     * 
     * @param session Security session
     * @return List of field restrictions
     * @throws BaseTeamsException
     */
    public List<FieldRestriction> getAllFieldRestrictions(SecuritySession session) throws BaseTeamsException {
        // The >>> and <<< prefixes pair entry and exit messages, so one call can be traced in the
        // debug log.
        log.debug(">>>getAllFieldRestrictions");
        GetAllFieldRestrictionTask task = new GetAllFieldRestrictionTask();
        // The task's outcome comes back inside the TaskResult; the check below is where a failed
        // outcome becomes an exception, so the cast further down runs only on success.
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user", 
                "Unable to get field restriction for user");    
        }
        // The cast is unchecked: at run time only the List type is verified, so a wrong element
        // type would surface later, where an element is read as a FieldRestriction.
        List<FieldRestriction> restrList = (List<FieldRestriction>)result.getResultObject();        
        log.debug("<<<getAllFieldRestrictions");
        return restrList;
    }
    
    
    // Same flow as getAllFieldRestrictions, but the task yields only restriction names, and a
    // failure raises the same message key.
    public List<String> getAllFieldRestrictionNames(SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>>getAllFieldRestrictions");
        GetAllFieldRestrictionNamesTask task = new GetAllFieldRestrictionNamesTask();
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user", 
                "Unable to get field restriction for user");    
        }
        // Unchecked cast; each element is checked as a String only when the caller reads it.
        List<String> restrList = (List<String>)result.getResultObject();       
        log.debug("<<<getAllFieldRestrictions");
        return restrList;
        
    }
    
    // Fetches several restrictions in one task call and returns them in a map keyed by
    // TeamsNumberIdentifier rather than in a list.
    public Map<TeamsNumberIdentifier, FieldRestriction> getFieldRestrictionsById(List<TeamsNumberIdentifier> restrictionIds, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getFieldRestrictionsById");
        // The id list goes straight to the task constructor; this method does no validation, so
        // null, empty or unknown ids are dealt with by the task.
        GetFieldRestrictionsByIdTask task = new GetFieldRestrictionsByIdTask(restrictionIds);
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", 
                "Unable to get field restriction ");           
        }
        Map<TeamsNumberIdentifier, FieldRestriction> restrList = (Map<TeamsNumberIdentifier, FieldRestriction>)result.getResultObject();
        log.debug("<<<getFieldRestrictionsById");
        
        return restrList;
    }
    

    // Name-based counterpart of getFieldRestrictionsById: the result is keyed by restriction name,
    // and failures raise the same message key.
    public Map<String, FieldRestriction> getFieldRestrictionsByName(List<String> restrictionNames, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getFieldRestrictionsByName");
        GetFieldRestrictionsByNameTask task = new GetFieldRestrictionsByNameTask(restrictionNames);
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", 
                "Unable to get field restriction ");           
        }
        Map<String, FieldRestriction> restrList = (Map<String, FieldRestriction>)result.getResultObject();
        log.debug("<<<getFieldRestrictionsByName");
        
        return restrList;
    }
    
    /**
     * Gets list of field restrictions for the user
     * @param userId    User id
     * @param session   Session
     * 
     * @return List of field restrictions 
     */
    public List<FieldRestriction> getFieldRestrictionsForUser(UserIdentifier userId,
        SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getFieldRestrictionsForUser");
        // Only the user id is passed; finding the restrictions that apply to that user is the
        // task's job, and this method adds just the failure check and the cast.
        GetFieldRestrictionsForUserTask task = new GetFieldRestrictionsForUserTask(userId);
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user", 
                "Unable to get field restriction for user");        
        }
        List<FieldRestriction> restrList = (List<FieldRestriction>)result.getResultObject();
        log.debug("<<<getFieldRestrictionsForUser");
        return restrList;
    }

    /**
     * get FieldRestrictions For UserGroup
     */
    public List<FieldRestriction> getFieldRestrictionsForUserGroup(
        TeamsNumberIdentifier userGroupId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getFieldRestrictionsForUserGroup");
        // Like the per-user lookup but keyed by a group identifier, with its own message key for
        // failures.
        GetFieldRestrictionsForUserGroupTask task = new GetFieldRestrictionsForUserGroupTask(userGroupId);
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user-group", 
                "Unable to get field restriction for user group");        
        }
        List<FieldRestriction> restrList = (List<FieldRestriction>)result.getResultObject();
        log.debug("<<<getFieldRestrictionsForUserGroup");
        return restrList;
    }

    /**
     * Add field restrictions to user group
     */
    public void addFieldRestrictionsToUserGroup(TeamsNumberIdentifier userGroupId, 
        Set<TeamsNumberIdentifier> restrictionIds, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>addFieldRestrictionsToUserGroup");
        // The task takes the restriction ids first and the group id second, the reverse of this
        // method's parameter order. Because the ids arrive as a Set, each restriction id appears
        // at most once in one request.
        AddFieldRestrictionToUserGroupTask task = new AddFieldRestrictionToUserGroupTask(restrictionIds, userGroupId);
        // An unsuccessful task result raises an exception from this method.
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.cannot-add-restriction", 
                "Unable to add field restrictions to user group");
        }
        log.debug("<<<addFieldRestrictionsToUserGroup"); 
    }
    
    /**
     * Creates new field restriction
     */
    public TeamsNumberIdentifier createFieldRestriction(FieldRestriction restriction, 
        SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getChildContainers");
        // The restriction is handed to the task without any change by this method.
        CreateNewRestirctionTask task = new CreateNewRestirctionTask(restriction);
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful() ) {
           throw new BaseTeamsException("message.error.security.field.cannot-create-restriction", 
               "Unable to create new field restriction");       
        }
        // The result object is the identifier of the new restriction. Callers need it for later
        // id-based calls such as addFieldRestrictionsToUserGroup or deleteFieldRestriction.
        TeamsNumberIdentifier id = (TeamsNumberIdentifier)result.getResultObject();
        log.debug("<<<getChildContainers");
        return id;
    }
    
    /**
     * Get name and id map of all field restrictions
     */
    public Map<String, TeamsNumberIdentifier> getFieldRestrictionNameMap(SecuritySession session) throws BaseTeamsException {
        log.debug(">>>getFieldRestrictionNameMap");
        // A name-to-identifier map lets a caller turn restriction names into the
        // TeamsNumberIdentifier values that the id-based methods of this bean take.
        GetFieldRestrictionNameMapTask task = new GetFieldRestrictionNameMapTask();
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", 
                "Unable to get field restriction ");           
        }
        Map<String,TeamsNumberIdentifier> restrList = ( Map<String,TeamsNumberIdentifier>)result.getResultObject();
        log.debug("<<<getFieldRestrictionNameMap");
        
        return restrList;
    }
    
    /**
     * remove restriction from usergroup
     */
    public void removeRestrictionFromUsergroup(TeamsNumberIdentifier userGroupId,
        TeamsNumberIdentifier restrictionId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>removeRestrictionFromUsergroup");
        // As in addFieldRestrictionsToUserGroup, the restriction id precedes the group id in the
        // task constructor. Only one restriction is removed per call.
        RemoveFieldRestrictionFromUserGroupTask task = new  RemoveFieldRestrictionFromUserGroupTask(restrictionId, userGroupId);
        // As with add, delete and update, an unsuccessful result is reported to the caller.
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.error-deleting-restriction-from-user-group", 
                "Unable to remove field restriction from user group");
        }
        log.debug("<<<removeRestrictionFromUsergroup");       
    }
    
    /**
     * delete field restriction
     */
    public void deleteFieldRestriction(TeamsNumberIdentifier restrictionId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>deleteFieldRestriction");
        // Deletion is by identifier alone, and this method calls nothing before the task. Whatever
        // must happen to the restriction's group assignments is therefore up to
        // DeleteFieldRestrictionTask.
        DeleteFieldRestrictionTask task = new DeleteFieldRestrictionTask(restrictionId);
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction", 
                "Unable to delete field restriction");
        }
        log.debug("<<<deleteFieldRestriction"); 
    }
    
    /**
     * Updates field restriction
     */
    public void updateFieldRestriction(FieldRestriction restriction,
        SecuritySession session) throws BaseTeamsException {
        log.debug(">>>updateFieldRestriction");
        // The whole FieldRestriction is handed to the task, which works out from that object which
        // stored restriction to update.
        UpdateFieldRestrictionTask task = new UpdateFieldRestrictionTask(restriction);       
        TaskResult result = super.executeTask(task, session);
        if(!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.security.field.cannot-update-restriction", 
                "Unable to update field restriction");
        }
        log.debug("<<<updateFieldRestriction"); 
    }
}
