package com.eldanex.server.security.field;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.UserGroupFieldRestrMapEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class that holds a set of common methods used by other classes for verification 
 * and creating lists and tasks.
 *
 */
public class FieldRestrictionUtils {
    private static final Log log =LogFactory.getLog(FieldRestrictionUtils.class);
   
    /**
     * Checks if user has security policy edit access, throws BaseTeamsException if user doesn't have security policy edit access.
     * @param securityPolicyId Id of the security policy
     * @param context Storage context
     * @param session Security session
     * @param debugMessage Debug message
     * @throws BaseTeamsException Exception thrown if user doesn't have edit access to the security policy.
     */
    protected void assertUserHasSecurityPolicyEditAccess(TeamsNumberIdentifier securityPolicyId,
        StorageContext context, SecuritySession session, String debugMessage) throws BaseTeamsException {
        
        log.debug(">>>UserHasSecurityPolicyEditAccess.");
        
        String userId = session.getUserId().asString();
        // check if user is a system admin first
        if(session.isSystemAdministrator()) {
            log.debug("<<<UserHasSecurityPolicyEditAccess. User has Administrator Role.");
            return;
        }            
        
        // For everyone else, edit access requires being an administrator of this particular
        // policy.
        boolean rc = SecurityPolicyStorageManager.getInstance().isUserSecurityPolicyAdministrator(
            new UserIdentifier(userId), securityPolicyId, context, session);
        if (!rc) {
            BaseTeamsException bte = new BaseTeamsException(
                "message.error.security.security.policy.no.edit.access", debugMessage);
            // The user and policy ids go into the exception data so the error can name them.
            Map map = new HashMap();
            map.put("User Id", userId);
            map.put("Security Policy Id", securityPolicyId);
            bte.setData(map);
            throw bte;
        }
        log.debug("<<<UserHasSecurityPolicyEditAccess. User does have access.");
    }

    /**
     * Asserts that a user can edit a user group. A user can edit user group only if they have system admin role or are
     * an administrator of the user group. Otherwise, the user is not allowed to edit user group.
     * Note: the root user group can only be edited by users with system admin roles.
     *
     * @param userGroupId           User Group Id to check
     * @param context               Storage context
     * @param session               Security session
     * @param debugMessage          Debug message
     *
     * @throws BaseTeamsException   On database error, message.error.security.user.group.no.edit.access if user 
     *                              doesn't have access to edit the user group.
     */
    public void assertUserHasUserGroupEditAccess(TeamsNumberIdentifier userGroupId, StorageContext context,
        SecuritySession session, String debugMessage) throws BaseTeamsException { 
        log.debug(">>>AssertUserHasUserGroupEditAccess");
        
        // System administrators may edit any group, including the root group.
        if(session.isSystemAdministrator()) {
            log.debug("<<<AssertUserHasUserGroupEditAccess. User has Admin role.");
            return;
        }
        
        // Group id 1 is treated as the root group; non-administrators are refused before any
        // storage lookup.
        if (userGroupId.getTeamsNumberId() == 1) {
            log.debug("<<<AssertUserHasUserGroupEditAccess. User does not have Admin role and is trying to edit " +
                "root group.");
            // user does not have Admin role and is trying to edit the root group.
            // this is not allowed, throw exception      
            BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.no.edit.access", 
                debugMessage);

            Map map = new HashMap<String, Object>();

            map.put("User Group Id", userGroupId);
            map.put("User Id", session.getUserId());
            map.put("User Role Id", session.getUserRoleId());

            bte.setData(map);

            throw bte;
        }        
        UserIdentifier currentUserId = new UserIdentifier(session.getUserId().asString());
        // Outside the root group, being an administrator of the target group is enough to edit it.
        boolean rc = SecurityPolicyStorageManager.getInstance().isUserUserGroupAdministrator(
            currentUserId, userGroupId, context, session);
        if(rc) {
            log.debug("<<<AssertUserHasUserGroupEditAccess. User is user group administrator of the group.");
            return;
        }
        
        log.debug("<<<AssertUserHasUserGroupEditAccess. User is not user group administrator of the group.");        
        // Reaching this point means neither check passed, so the same error key as the root case
        // is raised.
        BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.no.edit.access", 
                debugMessage);

            Map map = new HashMap<String, Object>();

            map.put("User Group Id", userGroupId);
            map.put("User Id", session.getUserId());
            map.put("User Role Id", session.getUserRoleId());

            bte.setData(map);

            throw bte;
        }

    
    /**
     * Assert that the user group is locked, otherwise throw a BaseTeamsException
     * @param userGroupId Id of the user group
     * @param context Storage context
     * @param session Security session
     * @param debugMessage Debug message
     * @throws BaseTeamsException Exception thrown if the user group is not locked
     */
    protected void assertUserGroupIsLocked(TeamsNumberIdentifier userGroupId, StorageContext context,
        SecuritySession session, String debugMessage) throws BaseTeamsException {
        // Callers use this before changing a group's mappings; an unlocked group is rejected with
        // the session id included for tracing.
        boolean userGroupIsLocked = SecurityStorageManager.getInstance().userGroupIsLocked(
            userGroupId, context, session);
        if (!userGroupIsLocked) {
            BaseTeamsException bte = new BaseTeamsException(
                "message.error.security.user.group.not.locked", debugMessage);
            Map map = new HashMap();
            map.put("User Group Id", userGroupId);
            map.put("User Id", session.getUserId());
            map.put("Session Id", new Long(session.getId()));
            bte.setData(map);
            throw bte;
        }
    }
    
    /**
     * Allocates a list sized for the usergroup - field restriction mappings of the given user group ids and
     * field restriction ids; no mappings are created.
     * 
     * @param userGroupIds  List of user group ids
     * @param restrictionIds List of user restriction ids
     * @return Always null
     */
    private List<UserGroupFieldRestrMapEntity> createEntities(List<TeamsNumberIdentifier> userGroupIds, 
        Set<TeamsNumberIdentifier> restrictionIds) {
        // Capacity is one slot per group and restriction pair, e.g. 3 groups and 4 restrictions
        // give 12.
        List<UserGroupFieldRestrMapEntity> userGroupFldRetrMaps = 
            new ArrayList<UserGroupFieldRestrMapEntity>(restrictionIds.size() * userGroupIds.size());
        
        return null;
    }
    
    /**
     * Generate list of Long ids from list of TeamsNumberIdentifier object.
     * 
     * @param ids List of TeamsNumberIdentifier
     * @return A List of Long ids
     * @throws BaseTeamsException
     */
    public static List<Long> generateIds(List<TeamsNumberIdentifier> ids) throws BaseTeamsException {
        
        // Output order matches input order; a null list throws, and a null element throws when its
        // id is read.
        List<Long> idList = new ArrayList<Long>(ids.size());
        for(TeamsNumberIdentifier id : ids) {
            idList.add(id.getTeamsNumberId());
        }
        return idList;
    }
    
    /**
     * Generate list of FieldRestrction objects from entity objects 
     * @param entities FieldRestrictionEntity list
     * @return List of FieldRestriction
     */
    public static List<FieldRestriction> getFieldRestrcitionsFromEntities(List<FieldRestrictionEntity> entities) {

        List<FieldRestriction> restr = new ArrayList<FieldRestriction>(entities.size());
        for (FieldRestrictionEntity entity : entities) {
            // Null entries are skipped, so the result may be shorter than the input list.
            if (entity != null) {
                restr.add(entity.getFieldRestriction());
            }
        }
        return restr;
    }
    
    /**
     * Creates TaskResult of a result object
     * @param <A> Type of object
     * @param result Result object
     * @return Task result object
     */
    public static <A> TaskResult<A> createTaskResult(A result) {
        // Wraps a plain value so callers that expect a task result can return it directly.
        TaskResult<A> r = new TaskResult<A>();
        r.setResultObject(result);
        return r;
    }
}
