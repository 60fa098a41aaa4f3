package com.eldanex.server.security.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermission;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPermissionsSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

/** 
 *
 * This class is responsible for managing user group permission objects.
 * 
 */
public final class PermissionsStorageManager extends BaseSecurityStorageManager {

  private static final Log log = LogFactory.getLog(PermissionsStorageManager.class);
  
  /**
   * This is an eager singleton, and the constructor is private, so getInstance() is the only way
   * to get it.
   */
  private static final PermissionsStorageManager _instance = new PermissionsStorageManager();
  
  /**
   * These strings must match the named-query names in the Hibernate mapping exactly. Several use
   * the SecurityPolicyStorageManager prefix, and that prefix is part of the name.
   */
  private static final String GET_CHILD_USER_GROUP_IDS = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_CHILD_USER_GROUP_IDS";
  private static final String GET_PERMISSIONS_BY_USER = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_PERMISSIONS_BY_USER";
  private static final String CHECK_USER_GROUP_EXISTS = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.CHECK_USER_GROUP_EXISTS";
  private static final String CHECK_SECURITY_POLICY_EXISTS = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.CHECK_SECURITY_POLICY_EXISTS";
  private static final String GET_PERMISSIONS_SUMMARY = "com.eldanex.server.security.entity.PermissionsStorageManager.GET_PERMISSIONS_SUMMARY";
  private static final String GET_PARENT_SECURITY_PERMISSIONS = "com.eldanex.server.security.entity.PermissionsStorageManager.GET_PARENT_SECURITY_PERMISSIONS";
  
  
  private static final String USER_ID = "userId";
  private static final String ASSET_ID = "assetId";
  private static final String SECURITY_POLICY_ID = "securityPolicyId";
  private static final String USER_GROUP_ID = "userGroupId";
  /**
   * These are property paths into the embedded securityPermissions component, used in Criteria
   * queries on the numeric id columns.
   */
  private static final String SEC_PERM_ID__SECURITY_POLICY_ID = "securityPermissions.securityPolicyIdAsLong";
  private static final String SEC_PERM_ID__USER_GROUP_ID = "securityPermissions.userGroupIdAsLong";
  private static final String CHILD_GROUP_ID = "childGroupId";
  private static final String START_PARENT_GROUP_ID = "startParentId";
  
  


  
  /** Private constructor */
  private PermissionsStorageManager(){
  }
  
  /**
   * @return the one and only instance of this class.
   */
  public static final PermissionsStorageManager getInstance() {
    return _instance;
  }

  
  
  /**
   * Retrieves the requested security permissions.
   * 
   * @param securityPolicyId
   * @param context
   * @param session
   * @return an array of security permission objects
   * @throws BaseTeamsException
   */
  public SecurityPermissions[] retrieveSecurityPolicyPermissions(TeamsNumberIdentifier securityPolicyId,
                                                                 StorageContext context,
                                                                 SecuritySession session)
                                                                 throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>>RetrieveSecurityPolicyPermissions");
    }
    Session hibersession = context.getHibernateSession();
    SecurityPermissions[] permissions = null;
    try {
      List permList = hibersession.createCriteria(SecurityPermissionsEntity.class)
                                    .add(Expression.eq(SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId()))
                                    .list();
      permissions = new SecurityPermissions[permList.size()];
      for (int i = 0; i < permList.size(); i++) {
        permissions[i] = ((SecurityPermissionsEntity)permList.get(i)).getSecurityPermissions();
      }
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    if (log.isDebugEnabled()) {
      log.debug("<<<RetrieveSecurityPolicyPermissions");
    }
    return permissions;
  }
  
  
  
  /**
   * Retrieves the security permissions for a specific user and security policy id.
   *
   * @param securityPolicyId
   * @param userId
   * @param context
   * @param session
   * @return an array of security permission objects
   * @throws BaseTeamsException
   */
  public SecurityPermissions[] retrieveSecurityPolicyPermissionsByUser(TeamsNumberIdentifier securityPolicyId,
                                                                       UserIdentifier userId,
                                                                       StorageContext context,
                                                                       SecuritySession session)
                                                                       throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>>RetrieveSecurityPolicyPermissionsByUser");
      log.debug("Looking for userId [" + userId + "] and security policy id [" + securityPolicyId + "].");
    }
    Session hibersession = context.getHibernateSession();
    try {
      Query query = hibersession.getNamedQuery(GET_PERMISSIONS_BY_USER);
      query.setString("userId", userId.asString());
      query.setLong(SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId().longValue());
      List list = query.list();
      // No matching rows give null, not an empty array.
      if (list == null || list.size() == 0) {
        return null;
      }
      SecurityPermissions[] perms = new SecurityPermissions[list.size()];
      for (int i = 0; i < list.size(); i++) {
        SecurityPermissionsEntity entity = (SecurityPermissionsEntity)list.get(i);
        perms[i] = entity.getSecurityPermissions();
        if (log.isDebugEnabled()) {
          log.debug("Found user group id [" + perms[i].getUserGroupId() + "], and security policy id [" + perms[i].getSecurityPolicyId() + "].");
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("<<<RetrieveSecurityPolicyPermissionsByUser");
      }
      return perms;
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    return null;
  }
  

  
  
  
  /**
   * Retrieves the requested security permissions.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param context
   * @param session
   * @return the corresponding SecurityPermissions entity.
   * @throws BaseTeamsException
   */
  public SecurityPermissions retrieveSecurityPolicyPermissionsByUserGroup(TeamsNumberIdentifier securityPolicyId,
                                                                          TeamsNumberIdentifier userGroupId,
                                                                          StorageContext context,
                                                                          SecuritySession session)
                                                                          throws BaseTeamsException {
    
    if (log.isDebugEnabled()) {
      log.debug(">>>RetrieveSecurityPolicyPermissionsByUserGroup");
      StringBuilder buff = new StringBuilder("Security Policy Id [");
      buff.append(securityPolicyId);
      buff.append("] User Group Id [");
      buff.append(userGroupId);
      buff.append("].");
      log.debug(buff.toString());
    }
    
    SecurityPermissionsEntity entity = retrieveSecurityPolicyPermissionsEntityByUserGroup(securityPolicyId, userGroupId, true, true, context);
    if (entity == null) {
      log.debug("<<<RetrieveSecurityPolicyPermissionsByUserGroup. Did not find entity.");
      return null;
    }
    
    if (log.isDebugEnabled()) {
      log.debug("<<<RetrieveSecurityPolicyPermissionsByUserGroup");
      log.debug("Returning permissions: " + entity.getSecurityPermissions().toString());
    }
    
    return entity.getSecurityPermissions();
  }
  
  
  
  
  
  /**
   * Retrieves only the security permissions for a specific user and asset (as much as can be summarized) and returns
   * the results in a SecurityPermissionsSummary object. 
   * 
   * @param userId
   * @param assetId
   * @param context
   * @param session
   * @return the summarized security permissions
   * @throws BaseTeamsException
   */
  public SecurityPermissionsSummary retrieveSecurityPermissionsSummary(UserIdentifier userId,
                                                                       AssetIdentifier assetId,
                                                                       StorageContext context,
                                                                       SecuritySession session)
                                                                       throws BaseTeamsException {
    log.debug(">>>RetrieveSecurityPermissionsSummary.");
    // If the query yields no 0/0 row, the summary falls back to a default SecurityPermissions
    // object.
    SecurityPermissions summaryPermissions = new SecurityPermissions();
    Map securityPolicySummaryPermissions = new HashMap();
    Session hibersession = context.getHibernateSession();
    try {
      Query query = hibersession.getNamedQuery(GET_PERMISSIONS_SUMMARY);
      query.setString("userId", userId.asString());
      query.setString("assetId", assetId.asString());
      List entityList = query.list();
      if (entityList != null && entityList.size() > 0) {
        for (int i = 0; i < entityList.size(); i++) {
          SecurityPermissionsEntity entity = (SecurityPermissionsEntity)entityList.get(i);
          SecurityPermissions perms = entity.getSecurityPermissions();
          // A row whose policy id and user group id are both 0 carries the overall summary for the
          // user and asset. Every other row is keyed by its security policy id; if two rows share
          // a policy id, the later one wins.
          if (perms.getSecurityPolicyId().getTeamsNumberId().longValue() == 0
              && perms.getUserGroupId().getTeamsNumberId().longValue() == 0) {
            summaryPermissions = perms;
          }
          else {
            securityPolicySummaryPermissions.put(perms.getSecurityPolicyId(), perms);
          }
          // The entity is evicted so the session stops tracking it. Changes the caller makes to
          // the returned summary are then not flushed back.
          hibersession.evict(entity);
        }
      }
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    if (log.isDebugEnabled()) {
      log.debug("<<<RetrieveSecurityPermissionsSummary.");
    }
    return new SecurityPermissionsSummary(userId, assetId, summaryPermissions, securityPolicySummaryPermissions);
  }
  
  
  
  
  /**
   * Retrieves the requested security permissions and returns a corresponding SecurityPermissionsEntity object.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param includeEditableStatus
   *        Set to true if you want the method to determine whether or not the permissions are editable and 
   *        set each individual permission accordingly. If set to false the flag in each permission is undetermined.
   * @param includeChildDiffStatus
   *        Set to true if you want the method to determine for each permission whether a child user group
   *        differs from it and set the child-different flag accordingly.
   * @param context
   * @return the corresponding SecurityPermissionsEntity object.
   * @throws BaseTeamsException
   */
  private SecurityPermissionsEntity retrieveSecurityPolicyPermissionsEntityByUserGroup(TeamsNumberIdentifier securityPolicyId,
                                                                               TeamsNumberIdentifier userGroupId,
                                                                               boolean includeEditableStatus,
                                                                               boolean includeChildDiffStatus,
                                                                               StorageContext context)
                                                                               throws BaseTeamsException {
    
    if (log.isDebugEnabled()) {
      log.debug(">>>RetrieveSecurityPolicyPermissionsEntityByUserGroup");
      StringBuilder buff = new StringBuilder("Security Policy Id [");
      buff.append(securityPolicyId);
      buff.append("] User Group Id [");
      buff.append(userGroupId);
      buff.append("].");
      log.debug(buff.toString());
    }
    
    SecurityPermissionsEntity entity = getSecurityPermissionsEntity(securityPolicyId, userGroupId, context);
    SecurityPermissions currentPermissions = null;
    if (entity == null) {
      // A missing row is only valid when both the policy and the group exist. Otherwise the error
      // carries both ids.
      if (!(securityPolicyExists(securityPolicyId, context) && userGroupExists(userGroupId, context))) {
        BaseTeamsException e = new BaseTeamsException("message.error.security.invalid.parameter",
                                                      "Either the securityPolicyId or the userGroupId does not appear in the database.");
        Map data = new HashMap();
        data.put("securityPolicyId", securityPolicyId);
        data.put("userGroupId", userGroupId);
        e.setData(data);
        throw e;
      }
      
      log.debug("Security Policy Id and User GroupId are ok but permissions row does not exist.");
      // The all-false entity built here is not saved. It only represents the inherited, row-less
      // state to callers.
      currentPermissions = SecurityPermissions.getAllFalseSecurityPermissions();
      currentPermissions.setSecurityPolicyId(securityPolicyId);
      currentPermissions.setUserGroupId(userGroupId);
      entity = new SecurityPermissionsEntity(currentPermissions);
    }
    else {
      log.debug("Returning existing permissions row.");
      currentPermissions = entity.getSecurityPermissions();
    }
    if (includeEditableStatus) {
      // Editable flags need the parent group's row for the same policy. With no parent or no
      // parent row, every permission is editable.
      SecurityPermissions parentPermissions = getParentSecurityPermissions(securityPolicyId, userGroupId, context);
      setPermissionsEditable(currentPermissions, parentPermissions);
    }
    if (includeChildDiffStatus) {
      SecurityPermissions[] childPermissions = getChildSecurityPermissions(securityPolicyId, userGroupId, context);
      setPermissionsChildDifferent(currentPermissions, childPermissions);
    }
    if (log.isDebugEnabled()) {
      log.debug("<<<RetrieveSecurityPolicyPermissionsEntityByUserGroup");
    }
    return entity;
  }
  
  
  
  
  /**
   * This method performs a quick-query to retrieve one particular security permissions entity.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param context
   * @return the matching entity or null
   * @throws BaseTeamsException
   */
  private SecurityPermissionsEntity getSecurityPermissionsEntity(TeamsNumberIdentifier securityPolicyId, TeamsNumberIdentifier userGroupId, StorageContext context) throws BaseTeamsException {
    log.debug(">>>GetSecurityPermissionsEntity");
    Session hibersession = context.getHibernateSession();
    SecurityPermissionsEntity entity = null;
    try {
      // uniqueResult expects at most one row for a policy and group pair.
      entity = (SecurityPermissionsEntity)
              hibersession.createCriteria(SecurityPermissionsEntity.class)
                          .add(Expression.eq(SEC_PERM_ID__SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId()))
                          .add(Expression.eq(SEC_PERM_ID__USER_GROUP_ID, userGroupId.getTeamsNumberId()))
                          .uniqueResult();
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    log.debug("<<<GetSecurityPermissionsEntity");
    return entity;
  }
  
  

  
  
  /**
   * This method is called to set the "Editable" flag in each of the individual Security Permission objects.
   * It does this by inspecting the parent permissions.
   * 
   * @param currentPermissions
   * @param parentPermissions
   */
  private SecurityPermissions setPermissionsEditable(SecurityPermissions currentPermissions, SecurityPermissions parentPermissions) {
    if (currentPermissions == null) {
      return null;
    }
    if (parentPermissions == null) {
      SecurityPermission[] permissions = currentPermissions.getPermissions();
      for (int i = 0; i < permissions.length; i++) {
        SecurityPermission permission = permissions[i];
        permission.setEditable(true);
      }
    }
    else {
      SecurityPermission[] permissions = currentPermissions.getPermissions();
      for (int i = 0; i < permissions.length; i++) {
        SecurityPermission currentPermission = permissions[i];
        SecurityPermission parentPermission = parentPermissions.getPermission(currentPermission.getPermissionName());
        // A permission the parent grants cannot be changed in the child, so it is marked not
        // editable. Only permissions the parent does not grant stay editable.
        if (!parentPermission.getGranted()) {
          currentPermission.setEditable(true);
        }
        else {
          currentPermission.setEditable(false);
        }
      }
    }
    return currentPermissions;
  }
  
  
  
  
  /**
   * Sets the "ChildDifferent" flag of each non-granted permission to true if any child permissions grant it.
   */
  private SecurityPermissions setPermissionsChildDifferent(SecurityPermissions currentPermissions, 
                                                           SecurityPermissions[] childPermissionsArray) {
    if (currentPermissions == null) {
      return null;
    }
    
    // Without child rows, no permission can differ, so every flag is cleared.
    if (childPermissionsArray == null) {
      SecurityPermission[] permissions = currentPermissions.getPermissions();
      for (int i = 0; i < permissions.length; i++) {
        SecurityPermission permission = permissions[i];
        permission.setChildDifferent(false);
      }
    }
    else {
      SecurityPermission[] permissions = currentPermissions.getPermissions();
      for (int i = 0; i < permissions.length; i++) {
        SecurityPermission permission = permissions[i];
        // The flag is reset first so that a value left from an earlier call is not carried over.
        permission.setChildDifferent(false);
        // Only non-granted permissions are checked. A granted permission is never flagged as
        // child-different, even if a child does not grant it.
        if (!permission.isGranted()) {
          for (int j = 0; j < childPermissionsArray.length; j++) {
            SecurityPermissions childPermissions = childPermissionsArray[j];
            SecurityPermission childPermission = childPermissions.getPermission(permission.getPermissionName());
            if (childPermission.isGranted()) {
              permission.setChildDifferent(true);
            }
          }
        }
      }
    }
    return currentPermissions;
  }
  
  
  
  
  /**
   * Creates all the child user group permissions. These permissions are by
   * default the same as the parent permissions.
   * 
   * @param parentUserGroupId the user group id of the parent user group
   * @param newUserGroupId the new user group id
   * @param context the persistence context
   * @param session the security session
   * @throws BaseTeamsException upon error
   */
  public void createChildUserGroupPermissions(TeamsNumberIdentifier parentUserGroupId,
                                              TeamsNumberIdentifier newUserGroupId,
                                              StorageContext context,
                                              SecuritySession session)
                                              throws BaseTeamsException {

    if (log.isDebugEnabled()) {
      log.debug(">>>CreateChildUserGroupPermissions");
    }
    Session hibersession = context.getHibernateSession();

    try {
      // Every permissions row of the parent group is duplicated under the new group id, across all
      // security policies. The new group therefore starts with the same grants as its parent.
      Query query = hibersession.getNamedQuery(GET_PARENT_SECURITY_PERMISSIONS);
      query.setLong("userGrpId", parentUserGroupId.getTeamsNumberId()
          .longValue());
      List entityList = query.list();
      int len = entityList.size();
      if (entityList != null && len > 0) {
        for (int i = 0; i < len; i++) {
          SecurityPermissionsEntity parentPermissionsEntity = (SecurityPermissionsEntity)entityList.get(i);
          if (parentPermissionsEntity != null) {
            SecurityPermissions permissions = parentPermissionsEntity.getSecurityPermissions().copy();
            // A copy of the parent's permissions object is re-labelled with the new group id before
            // a new entity is built from it.
            permissions.setUserGroupId(newUserGroupId);
            SecurityPermissionsEntity newUserGroupPermissionsEntity = new SecurityPermissionsEntity(permissions);
            hibersession.save(newUserGroupPermissionsEntity);
          }
  
        }
      }
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    try {
      // The flush runs separately so the new rows are written even when the parent had no rows to
      // copy.
      hibersession.flush();
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }

    if (log.isDebugEnabled()) {
      log.debug("<<<CreateChildUserGroupPermissions");
    }
  }
  
  

  
  /**
   * Updates the given security policy permissions and carries the changes to the corresponding
   * permissions of the child user groups.
   * 
   * @param permissionList a list of SecurityPermissions objects
   * @param context
   *          the persistence context
   * @param session
   *          the security session
   * @throws BaseTeamsException
   *          upon error
   */
  public void updateSecurityPolicyPermissions(List permissionList, 
                                              StorageContext context,
                                              SecuritySession session)
                                              throws BaseTeamsException {
    log.debug(">>>UpdateSecurityPolicyPermissions");
    Session hibersession = context.getHibernateSession();
    SecurityPermissions newPermissions = null;
    SecurityPermissions currentPermissions = null;
    SecurityPermissions currentPermissionsCopy = null;
    SecurityPermissionsEntity currentPermissionsEntity = null;
    SecurityPermissionsEntity newPermissionsEntity = null;
    
    try {
      for (int i=0; i < permissionList.size(); i++) {
        newPermissions = (SecurityPermissions)permissionList.get(i);
        if (log.isDebugEnabled()) {
          StringBuilder buff = new StringBuilder();
          buff.append("Security Policy Id [");
          buff.append(newPermissions.getSecurityPolicyId());
          buff.append("], User Group Id [");
          buff.append(newPermissions.getUserGroupId());
          buff.append("].");
          log.debug(buff.toString());
        }
        // includeChildDiffStatus is false because only the editable flags matter for an update.
        currentPermissionsEntity = retrieveSecurityPolicyPermissionsEntityByUserGroup(newPermissions.getSecurityPolicyId(),
                                                                                      newPermissions.getUserGroupId(),
                                                                                      true, false, context);
        // retrieveSecurityPolicyPermissionsEntityByUserGroup builds an unsaved all-false entity
        // when no row exists. So "all false" here means there is no persisted row.
        if (currentPermissionsEntity.getSecurityPermissions().allPermissionsAreFalse()) {
          //Row doesn't exist in the database.
          if (!newPermissions.allPermissionsAreFalse()) {
            //The new row actually has at least one permission that is true, so save it to the database.
            newPermissionsEntity = new SecurityPermissionsEntity(newPermissions);
            hibersession.save(newPermissionsEntity);
          }
        }
        else {
          //Row already exists in the database.
          checkForEditViolations(newPermissions, currentPermissionsEntity);
          // The copy is taken before the entity is deleted or updated, so the pre-edit values
          // survive the change. The child carry-down needs them.
          currentPermissionsCopy = currentPermissionsEntity.getSecurityPermissions().copy();
          if (newPermissions.allPermissionsAreFalse()) {
            //The new row has all permissions set to false, so delete the existing row from the database.
            hibersession.delete(currentPermissionsEntity);
          }
          else {
            //The new row has at least one permission that is set to true, so update the row in the database.
            currentPermissionsEntity.setSecurityPermissionsGrantedValues(newPermissions);
          }
        }
        //Build the current permissions object that contains all the pre-edit permissions.
        if (currentPermissionsEntity.getSecurityPermissions().allPermissionsAreFalse()) {
          currentPermissions = SecurityPermissions.getAllFalseSecurityPermissions();
        }
        else {
          currentPermissions = currentPermissionsCopy;
        }
        if (log.isDebugEnabled()) {
          log.debug("New Permissions:     " + newPermissions.toString());
          log.debug("Current Permissions: " + currentPermissions.toString());
        }
        // The children receive only the differences between the pre-edit and new values.
        carryPermissionChangesToChildPermissions(newPermissions, currentPermissions, context);
        // Flushing after each element writes this element's saves and deletes to the database
        // before the next element is looked up.
        hibersession.flush();
      }
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    log.debug("<<<UpdateSecurityPolicyPermissions");
  }
  
  
  
  
  /**
   * 
   * Method CarryPermissionChangesToChildPermissions iterates through all the permissions
   * and identifies ones that differ in the changed (newPermissions) object from the existing (currentPermissions)
   * object. Each differing value is set in every child permissions row. At the end, if all permissions
   * in a child permissions row are false, then the row is deleted.
   * 
   * @param newPermissions
   * @param currentPermissions
   * @param context
   * @return the child permission entities or null if there are none
   * @throws BaseTeamsException
   */
  private SecurityPermissionsEntity[] carryPermissionChangesToChildPermissions(SecurityPermissions newPermissions, 
                                                                               SecurityPermissions currentPermissions, 
                                                                               StorageContext context) 
                                                                               throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>>CarryPermissionChangesToChildPermissions\n");
    }
    Session hibersession = context.getHibernateSession();
    SecurityPermissionsEntity[] childPermissionsEntityArray = null;
    boolean currentPermissionValue = false;
    boolean newPermissionValue = false;
    String currentPermissionName;
    int k;
    int j;
    SecurityPermission currentPermission;
    SecurityPermissionsEntity childPermissionsEntity;
    StringBuilder buff;
    
    SecurityPermission[] currentPermissionArray = currentPermissions.getPermissions();
    // This call saves a row for any child that lacks one. Because of that, every child is present
    // in the array used below.
    childPermissionsEntityArray = getChildSecurityPermissionsEntities(newPermissions.getSecurityPolicyId(),
                                                                      newPermissions.getUserGroupId(),
                                                                      context);
    if (childPermissionsEntityArray == null) {
      log.debug("There are no child permission rows to update.");
      return null;
    }

    //Iterate through all the permission names.
    for (k=0; k < currentPermissionArray.length; k++) {
      currentPermission = (SecurityPermission)currentPermissionArray[k];
      currentPermissionName = currentPermission.getPermissionName();
      currentPermissionValue = currentPermission.isGranted();
      newPermissionValue = newPermissions.getPermission(currentPermissionName).isGranted();
      
      // Only permissions whose granted value actually changed are pushed to the children. A
      // child's differing values for unchanged permissions are kept.
      if (currentPermissionValue != newPermissionValue) {
        //Value has changed. Carry this change to the child permissions.
        if (log.isDebugEnabled()) {
          buff = new StringBuilder("Permission [");
          buff.append(currentPermissionName);
          buff.append("] has changed value from [");
          buff.append(currentPermissionValue);
          buff.append("] to [");
          buff.append(newPermissionValue);
          buff.append("]. Carrying the change to the children.");
          log.debug(buff);
        }
        //Changed value is carried into all the child user group permissions for the corresponding 
        //security policy.
        for (j = 0; j < childPermissionsEntityArray.length; j++) {

          childPermissionsEntity = (SecurityPermissionsEntity)childPermissionsEntityArray[j];
          childPermissionsEntity.getSecurityPermissions().getPermission(currentPermissionName).setGranted(newPermissionValue);

        }
      }
    }

    //Iterate through all the child permission entities
    for (j = 0; j < childPermissionsEntityArray.length; j++) {

      childPermissionsEntity = (SecurityPermissionsEntity)childPermissionsEntityArray[j];
      if (childPermissionsEntity.getSecurityPermissions().allPermissionsAreFalse()) {
        //All permissions in this permissions row are false. This child policy has inherited.
        try {
          hibersession.delete(childPermissionsEntity);
        }
        catch (HibernateException e) {
          throwHibernateException(e);
        }
      }
    }
    log.debug("<<<CarryPermissionChangesToChildPermissions");

    return childPermissionsEntityArray;
  }
  
  

  /**
   * Adds new security policy permissions into the database. Previously persisted security permissions are first removed.
   * 
   * @param permissionList a list of SecurityPermissions collection(s)
   * @param context
   * @param session
   * @throws BaseTeamsException
   */
  public void addSecurityPolicyPermissions(List permissionList, 
                                           StorageContext context,
                                           SecuritySession session)
                                           throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>>AddSecurityPolicyPermissions");
    }
    Session hibersession = context.getHibernateSession();
    SecurityPermissions permissions = null;
    SecurityPermissionsEntity entity = null;
    // Existing rows for the same keys are removed and flushed first, so the saves below do not
    // collide with rows that are already persisted.
    removeSecurityPolicyPermissions(permissionList, context, session);
    try {
      for (int i=0; i < permissionList.size(); i++) {
        permissions = (SecurityPermissions)permissionList.get(i);
        entity = new SecurityPermissionsEntity(permissions);
        hibersession.save(entity);
      }
      hibersession.flush();
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    if (log.isDebugEnabled()) {
      log.debug("<<<AddSecurityPolicyPermissions");
    }
  }



  /**
   * Delete collection of security permissions specified within the permissionList for a particular security policy.
   * 
   * @param permissionList a list of SecurityPermissions collection(s)
   * @param context
   * @param session
   * @throws BaseTeamsException
   */
  public void removeSecurityPolicyPermissions(List permissionList, 
                                              StorageContext context,
                                              SecuritySession session)
                                              throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>>RemoveSecurityPolicyPermissions");
    }
    Session hibersession = context.getHibernateSession();
    SecurityPermissions permissions = null;
    SecurityPermissionsEntity entity = null;
    try {
      for (int i=0; i < permissionList.size(); i++) {
        permissions = (SecurityPermissions)permissionList.get(i);
        // A new entity is built from the passed values and deleted, so the delete targets the row
        // whose identity these permissions carry.
        entity = new SecurityPermissionsEntity(permissions);
        hibersession.delete(entity);
      }
      hibersession.flush();
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    if (log.isDebugEnabled()) {
      log.debug("<<<RemoveSecurityPolicyPermissions");
    }
  }



  /**
   * Delete all security policy permissions for a particular security policy.
   * 
   * @param securityPolicyId
   * @param context
   * @param session
   * @throws BaseTeamsException
   */
  public void removeSecurityPolicyPermissions(TeamsNumberIdentifier securityPolicyId, 
                                              StorageContext context,
                                              SecuritySession session)
                                              throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>>RemoveSecurityPolicyPermissions");
    }
    Session hibersession = context.getHibernateSession();
    StringBuilder buff = new StringBuilder("delete from ");
    buff.append(SecurityPermissionsEntity.class.getName());
    // This is a bulk HQL delete run through executeUpdate. It goes straight to the database and
    // does not update entities already loaded in this session.
    buff.append(" as perm where perm.securityPermissions.securityPolicyIdAsLong = :").append(SECURITY_POLICY_ID);
    String queryStr = buff.toString();
    if (log.isDebugEnabled()) {
      log.debug("Delete Query String: " + queryStr);
    }
    try {
      // asLong() is used for the policy id here, while the rest of the class uses
      // getTeamsNumberId().
      hibersession.createQuery(queryStr).setLong(SECURITY_POLICY_ID, securityPolicyId.asLong().longValue()).executeUpdate();
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    if (log.isDebugEnabled()) {
      log.debug("<<<RemoveSecurityPolicyPermissions");
    }
  }
  
  

  
  

  /**
   * This method returns a list of child user group ids of a specified parent user group id where the security permissions for a specified
   * permission name of each of these child groups is different from that of the parent. The security permissions of the child group are
   * examined only if the specified user group has a child user group in the user group hierarchy.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param permissionName
   * @param context
   * @param session
   * @return UserGroup[] containing an array of all child user groups whose given security permissions differ from that of the parent
   * @throws BaseTeamsException
   */
  public UserGroup[] retrieveChildUserGroupsWithPermissionDifferences(TeamsNumberIdentifier securityPolicyId,
                                                                      TeamsNumberIdentifier userGroupId,
                                                                      String permissionName,
                                                                      StorageContext context,
                                                                      SecuritySession session)
                                                                      throws BaseTeamsException {

    if (log.isDebugEnabled()) {
      log.debug(">>>RetrieveChildUserGroupsWithPermissionDifferences");
      StringBuilder buff = new StringBuilder("Looking for child user groups with corresponding permission differences for security policy id [");
      buff.append(securityPolicyId);
      buff.append("] user group id [");
      buff.append(userGroupId);
      buff.append("] and permission name[");
      buff.append(permissionName);
      buff.append("].");
      log.debug(buff.toString());
    }
    StringBuilder buff;
    List userGroupIdList = new ArrayList();
    SecurityPermissionsEntity entity = getSecurityPermissionsEntity(securityPolicyId, userGroupId, context);
    SecurityPermissions permissions = null;
    if (entity == null) {
      //See if the policy and group ids are valid. If not, throw exception.
      if (!securityPolicyExists(securityPolicyId, context)) {
        BaseTeamsException bte = new BaseTeamsException("message.error.security.security.policy.does.not.exist",
                                   "Security Policy does not exist.");
        Map map = new HashMap();
        map.put("securityPolicyId", securityPolicyId);
        bte.setData(map);
        throw bte;
      }
      if (!userGroupExists(userGroupId, context)) {
        BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.does.not.exist",
                                   "User Group does not exist.");
        Map map = new HashMap();
        map.put("userGroupId", userGroupId);
        bte.setData(map);
        throw bte;
      }
      permissions = SecurityPermissions.getAllFalseSecurityPermissions();
    }
    else {
      permissions = entity.getSecurityPermissions();
    }

    // Child group ids come from a named query that starts at this group. Null means the group has
    // no children, and then null is returned.
    TeamsNumberIdentifier[] childUserGroupIds = getChildUserGroupIds(userGroupId, context);
    if (childUserGroupIds == null) {
      buff = new StringBuilder("There are no child user groups of user group [");
      buff.append(userGroupId);
      buff.append("]. Returning null.");
      log.debug(buff.toString());
      return null;
    }

    SecurityPermissions[] existingChildPermissionsArray = null;
    existingChildPermissionsArray = getSecurityPermissions(securityPolicyId, childUserGroupIds, context);

    SecurityPermissions existingPerms = null;
    
    //First put the existing permissions for each child into a map with the user group id as the key.
    Map permissionsMap = new HashMap();
    if (existingChildPermissionsArray != null) {
      for (int i=0; i < existingChildPermissionsArray.length; i++) {
        existingPerms = existingChildPermissionsArray[i];
        permissionsMap.put(existingPerms.getUserGroupId(), existingPerms);
      }
    }
    SecurityPermissions allFalsePerms;
    TeamsNumberIdentifier childUserGroupId;
    for (int i=0; i < childUserGroupIds.length; i++) {
      childUserGroupId = childUserGroupIds[i];
      // A child with no row for this policy inherits from the parent. It is treated as all false
      // when compared.
      if (permissionsMap.get(childUserGroupId) == null) {
        //This child id doesn't have a row, so create one denoting that the parent policy has
        //officially been inherited.
        allFalsePerms = SecurityPermissions.getAllFalseSecurityPermissions();
        allFalsePerms.setSecurityPolicyId(securityPolicyId);
        allFalsePerms.setUserGroupId(childUserGroupId);
        permissionsMap.put(childUserGroupId, allFalsePerms);
      }
    }

    SecurityPermissions childPermissions = null;
    SecurityPermission permission = null;
    SecurityPermission childPermission = null;
    Collection childPermissionsCollection = permissionsMap.values();
    permission = (SecurityPermission)permissions.getPermission(permissionName);
    Iterator iterator = childPermissionsCollection.iterator();
    while (iterator.hasNext()) {
      childPermissions = (SecurityPermissions)iterator.next();
      childPermission = childPermissions.getPermission(permissionName);
      // A child is reported whenever its granted value for this one permission differs from the
      // parent's, in either direction.
      if (permission.isGranted() != childPermission.isGranted()) {
        //The permissions differ between parent and child.
        userGroupIdList.add(childPermissions.getUserGroupId());
      }
    }
    

    // No differing child gives null, not an empty array.
    if (userGroupIdList.size() == 0) {
      if (log.isDebugEnabled()) {
        StringBuilder buff1 = new StringBuilder("No child user groups were found with corresponding permission differences for security policy id [");
        buff1.append(securityPolicyId);
        buff1.append("] user group id [");
        buff1.append(userGroupId);
        buff1.append("] and permission name[");
        buff1.append(permissionName);
        buff1.append("].");
        log.debug(buff1.toString());
      }
      return null;
    }
    
    if (log.isDebugEnabled()) {
      //Build log message
      buff = new StringBuilder("Child user groups with permission differences are[");
      TeamsNumberIdentifier id;
      for (int i=0; i < userGroupIdList.size(); i++) {
        id = (TeamsNumberIdentifier)userGroupIdList.get(i);
        if (i > 0) {
          buff.append(",");
        }
        buff.append(id);
      }
      buff.append("].");
      log.debug(buff.toString());
    }
    
    // The differing ids are turned into full UserGroup objects by the security storage manager.
    List userGroups = SecurityStorageManager.getInstance().retrieveUserGroups(userGroupIdList, context, session);
    UserGroup[] userGroupArray = new UserGroup[userGroups.size()];
    log.debug("<<<RetrieveChildUserGroupsWithPermissionDifferences");
    return (UserGroup[])userGroups.toArray(userGroupArray);
  }



  
  /**
   * Verify that every permission whose granted value differs between the new permissions and the current
   * permissions is editable. If not, a BaseTeamsException exception is thrown with id
   * message.error.security.invalid.permission.edit.
   *
   * @param newPermissions
   * @param currentPermissionsEntity
   * @throws BaseTeamsException
   */
  private void checkForEditViolations(SecurityPermissions newPermissions,
                                      SecurityPermissionsEntity currentPermissionsEntity)
                                      throws BaseTeamsException {
    
    log.debug(">>>CheckForEditViolations");
    SecurityPermission[] perms = newPermissions.getPermissions();

    SecurityPermission newPerm;
    SecurityPermission currentPerm;
    StringBuilder buff;
    
    for (int i = 0; i < perms.length; i++) {

      newPerm = perms[i];
      //The current permission is looked up by name so that the matching permission is always compared.
      currentPerm = currentPermissionsEntity.getSecurityPermissions().getPermission(newPerm.getPermissionName());
      if(log.isDebugEnabled()){
        buff = new StringBuilder("Permission [");
        buff.append(pad(newPerm.getPermissionName(), 25));
        buff.append("] New Granted Value [");
        buff.append(pad(""+newPerm.isGranted(), 5));
        buff.append("] Current Granted Value [");
        buff.append(pad(""+currentPerm.isGranted(), 5));
        buff.append("] Current Editable Value [");
        buff.append(pad(""+currentPerm.isEditable(), 5));
        buff.append("].");
        log.debug(buff.toString());
      }
      // A change is refused only when the granted value actually changes on a permission that is
      // not editable. Resending the same value for a locked permission is accepted.
      if (newPerm.getGranted() != currentPerm.getGranted() && !currentPerm.isEditable()) {

        StringBuilder sb = new StringBuilder();
        sb.append("Permission [");
        sb.append(newPerm.getPermissionName());
        sb.append("] for security policy [");
        sb.append(newPermissions.getSecurityPolicyId());
        sb.append("] and user group [");
        sb.append(newPermissions.getUserGroupId());
        sb.append("] is not editable.");

        throw new BaseTeamsException("message.error.security.invalid.permission.edit", 
                                     sb.toString());

      }

    }
    log.debug("<<<CheckForEditViolations");
  }


  



  /**
   * Returns the child security permissions for a given security policy and user group id.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param context
   * @return the child permissions or null
   * @throws BaseTeamsException
   */
  private SecurityPermissions[] getChildSecurityPermissions(TeamsNumberIdentifier securityPolicyId,
                                                            TeamsNumberIdentifier userGroupId,
                                                            StorageContext context)
                                                            throws BaseTeamsException {
    TeamsNumberIdentifier[] ids = getChildUserGroupIds(userGroupId, context);
    if (ids == null) {
      return null;
    }
    return getSecurityPermissions(securityPolicyId, ids, context);
  }
  
  
  
  
  /**
   * Returns the child security permission entities for a given security policy and user group id. Will create
   * a security permission row for each child user group id that does not have one yet.
   * This function will always return as many permission rows as there are child user group ids.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param context
   * @return the child permission entities or null
   * @throws BaseTeamsException
   */
  private SecurityPermissionsEntity[] getChildSecurityPermissionsEntities(TeamsNumberIdentifier securityPolicyId,
                                                                          TeamsNumberIdentifier userGroupId,
                                                                          StorageContext context)
                                                                          throws BaseTeamsException {
    log.debug(">>>GetChildSecurityPermissionsEntities.");
    Session hibersession = context.getHibernateSession();
    TeamsNumberIdentifier[] ids = getChildUserGroupIds(userGroupId, context);
    if (ids == null) {
      return null;
    }
    SecurityPermissionsEntity[] entities = getSecurityPermissionsEntities(securityPolicyId, ids, context);
    
    List entityList = null;
    if ((entities != null) && (entities.length > 0)) {
      // Arrays.asList returns a fixed-size list. It is copied into an ArrayList so that rows
      // created below for missing children can be added.
      List fixedEntityList = Arrays.asList(entities);
      entityList = new ArrayList(fixedEntityList);
    }
    else {
      entityList = new ArrayList();
    }

    TeamsNumberIdentifier id;
    SecurityPermissionsEntity entity;
    for (int i = 0; i < ids.length; i++) {
      id = (TeamsNumberIdentifier)ids[i];
      boolean found = false;
      if (entities != null) {
        for (int j = 0; j < entities.length; j++) {
          entity = (SecurityPermissionsEntity)entities[j];
          // The entity's user group id is compared with the raw number inside the identifier, not
          // with the identifier object.
          if (entity.getUserGroupId().equals(id.getTeamsNumberId())) {
            found = true;
            break;
          }
        }
      }
      // When this block ends, every child group id has exactly one entity in the returned array.
      // The carry-down logic relies on this so that it can write into every child.
      if (!found) {
        //The user group id had no row corresponding to the security policy.
        //Create one and set all permissions to false (implying that the parent 
        //policy has officially been inherited. Also add it to the list of entities.
        SecurityPermissions permissions = SecurityPermissions.getAllFalseSecurityPermissions();
        permissions.setSecurityPolicyId(securityPolicyId);
        permissions.setUserGroupId(id);
        entity = new SecurityPermissionsEntity(permissions);
        try {
          // New all-false child rows are saved here. Those still all false after
          // carryPermissionChangesToChildPermissions are deleted again.
          hibersession.save(entity);
          if (log.isDebugEnabled()) {
            StringBuilder buff = new StringBuilder("Saved new SecurityPermissionsEntity. Policy ID [");
            buff.append(securityPolicyId);
            buff.append("] User Group ID [");
            buff.append(id);
            buff.append("].");
            log.debug(buff.toString());
          }
        }
        catch (HibernateException e) {
          throwHibernateException(e);
        }
        entityList.add(entity);
      }
    }
    entities = new SecurityPermissionsEntity[entityList.size()];
    entities = (SecurityPermissionsEntity[])entityList.toArray(entities);
    SecurityPermissionsEntity permEntity;
    if (log.isDebugEnabled()) {
      StringBuilder buff;
      if (entities != null) {
        buff = new StringBuilder("Child Permissions (User Group Ids) are [");
        for (int i = 0; i < entities.length; i++) {
          permEntity = (SecurityPermissionsEntity)entities[i];
          if (i > 0) {
            buff.append(",");
          }
          buff.append(permEntity.getUserGroupId());
        }
        buff.append("].");
        log.debug(buff.toString());
      }
      else {
        log.debug("There are no child security permission entities.");
      }
      log.debug("<<<GetChildSecurityPermissionsEntities.");
    }
    return entities;
  }
  

  
  /**
   * Returns the parent security permissions for a given security policy and user group id.
   * 
   * @param securityPolicyId
   * @param userGroupId
   * @param context
   * @return the parent security permissions or null
   * @throws BaseTeamsException
   */
  private SecurityPermissions getParentSecurityPermissions(TeamsNumberIdentifier securityPolicyId,
                                                           TeamsNumberIdentifier userGroupId,
                                                           StorageContext context)
                                                           throws BaseTeamsException {
    // A group with no hierarchy row as a child is a top-level group and has no parent.
    TeamsNumberIdentifier parentUserGroupId = getParentUserGroupId(userGroupId, context);
    if (parentUserGroupId == null) {
      return null;
    }
    TeamsNumberIdentifier[] ids = new TeamsNumberIdentifier[1];
    ids[0] = parentUserGroupId;
    SecurityPermissions[] perms = getSecurityPermissions(securityPolicyId, ids, context);
    if (perms == null) {
      return null;
    }
    // Only one parent id is queried, so at most the first element is meaningful.
    return perms[0];
  }

  
  
  
  
  /**
   * Gets the specific permissions for a given security policy and user group ids. Returns null if no permissions were
   * found in the database.
   * <p>
   * @param securityPolicyId
   * @param userGroupIds
   * @param context
   * @return security permissions or null
   * @throws BaseTeamsException
   */
  private SecurityPermissions[] getSecurityPermissions(TeamsNumberIdentifier securityPolicyId,
                                                       TeamsNumberIdentifier[] userGroupIds,
                                                       StorageContext context)
                                                       throws BaseTeamsException {
    
    SecurityPermissionsEntity[] entityArray = getSecurityPermissionsEntities(securityPolicyId, userGroupIds, context);
    if (entityArray == null) {
      return null;
    }
    SecurityPermissions[] permArray = new SecurityPermissions[entityArray.length];
    for (int i=0; i < entityArray.length; i++) {
      permArray[i] = ((SecurityPermissionsEntity)entityArray[i]).getSecurityPermissions();
    }
    return permArray;
  }


  
  
  
  
  /**
   * Gets the security permissions for a specific security policy and user group relationship.
   * The user group ids are queried in batches so that any number of ids is supported.
   * 
   * @param securityPolicyId
   * @param userGroupIds
   * @param context
   * @return security permissions or null
   * @throws BaseTeamsException
   */
  private SecurityPermissionsEntity[] getSecurityPermissionsEntities(TeamsNumberIdentifier securityPolicyId,
                                                                     TeamsNumberIdentifier[] userGroupIds,
                                                                     StorageContext context)
                                                                     throws BaseTeamsException {

    if (log.isDebugEnabled()) {
      log.debug(">>>GetSecurityPermissionsEntities. New version that supports unlimited group ids.");
      log.debug("Total number of user group ids is [" + userGroupIds.length + "].");

    }
    
    // IN lists are capped at 1000 ids, so the ids are split into batches with one query per batch.
    // For example, 2500 child ids give three queries of 1000, 1000 and 500 ids. The results are
    // then merged.
    final int inClauseMaxLength = 1000; //Maximum number of ids per IN clause.
    
    Session hibersession = context.getHibernateSession();
    List listOfUserGroupIdLists = new ArrayList();
    List userGroupIdList = null;
    TeamsNumberIdentifier userGroupId = null;
    for (int i = 0; i < userGroupIds.length; i++) {
      // A new batch starts at indexes 0, 1000, 2000 and so on. userGroupIdList is therefore never
      // null when the add below runs.
      if (i % inClauseMaxLength == 0) {
        //After every n number of group ids (the technical query maximum), create a new list...
        if (log.isDebugEnabled()) {
          log.debug("Getting new user group id list at user group id index = " + i);
        }
        userGroupIdList = new ArrayList();
        //...and add the list to the list of lists.
        listOfUserGroupIdLists.add(userGroupIdList);
      }
      //Place the user group id into the current list. Each list in the list of lists
      //is used for one query.
      userGroupId = (TeamsNumberIdentifier)userGroupIds[i];
      userGroupIdList.add(userGroupId.getTeamsNumberId());
    }
    try {
      //Initialize the total list that will eventually contain all returned entities from all queries.
      List totalEntityList = new ArrayList();
      //For each list of child group Ids...
      for (int i = 0; i < listOfUserGroupIdLists.size(); i++) {
        //Get the list...
        List listOfGroupIds = (List)listOfUserGroupIdLists.get(i);
        if (log.isDebugEnabled()) {
          log.debug("Issuing query number [" + i + "].");
          log.debug("Querying for [" + listOfGroupIds.size() + "] user group ids.");
        }
        //Execute the query
        List entities = hibersession.createCriteria(SecurityPermissionsEntity.class)
                                    .add(Expression.eq(SEC_PERM_ID__SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId()))
                                    .add(Expression.in(SEC_PERM_ID__USER_GROUP_ID, listOfGroupIds))
                                    .list();
        if (entities == null || entities.size() == 0) {
          log.debug("Query returned no entities.");
        }
        else {
          log.debug("Query returned [" + entities.size() + "] entities.");
          //Add the list of retrieved entities to the final total list.
          totalEntityList.addAll(entities);
        }
      }
      // An empty result is reported as null, not as an empty array. Every caller in this class
      // tests for null, so keep this contract.
      if (totalEntityList.size() == 0) {
        //All the id-specific queries returned no records.
        log.debug("Query(ies) returned no entities. Returning null.");
        return null;
      }
      
      SecurityPermissionsEntity[] entityArray = new SecurityPermissionsEntity[totalEntityList.size()];
      log.debug("Total security permission entity count = " + entityArray.length);
      log.debug("<<<GetSecurityPermissionsEntities. New version that supports unlimited group ids.");
      return (SecurityPermissionsEntity[])totalEntityList.toArray(entityArray);
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    return null;
  }
  
  
  /**
   * Returns the parent group id if it exists. Returns null if no parent is found.
   * 
   * @param userGroupId
   * @param context
   * @return the parent user group id or null.
   * @throws BaseTeamsException
   */
  private TeamsNumberIdentifier getParentUserGroupId(TeamsNumberIdentifier userGroupId,
                                                     StorageContext context)
                                                     throws BaseTeamsException {
    Session hibersession = context.getHibernateSession();
    try {
      // uniqueResult assumes a group has at most one parent in the hierarchy table.
      UserGroupHierarchyEntity entity = (UserGroupHierarchyEntity)
              hibersession.createCriteria(UserGroupHierarchyEntity.class)
                          .add(Expression.eq(CHILD_GROUP_ID, userGroupId.getTeamsNumberId()))
                          .uniqueResult();
      if (entity == null) {
        //there is no parent
        return null;
      }
      return new TeamsNumberIdentifier(entity.getParentGroupId());
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    return null;
  }



  /**
   * This method will return all the child group ids of the specified parent group id
   *
   * @param userGroupId TeamsNumberIdentifier the parent user group id
   * @param context StorageContext the persistence context
   * @throws BaseTeamsException
   *         upon error
   * @return TeamsNumberIdentifier[] an array of the child user group ids
   */
  public TeamsNumberIdentifier[] getChildUserGroupIds(TeamsNumberIdentifier userGroupId,
                                                      StorageContext context)
                                                      throws BaseTeamsException {

    StringBuilder buff = null;
    
    if (log.isDebugEnabled()) {
      log.debug(">>>GetChildUserGroupIds");
      buff = new StringBuilder("Child User Group Ids of parent[");
      buff.append(userGroupId).append("] are [");
    }
    
    Session hibersession = context.getHibernateSession();

    try {
      Query query = hibersession.getNamedQuery(GET_CHILD_USER_GROUP_IDS);
      query.setLong(START_PARENT_GROUP_ID, userGroupId.getTeamsNumberId().longValue());
      List records = query.list();

      // Null, not an empty array, signals that the group has no children. The callers in this
      // class all test for null.
      if (records == null || records.size() == 0) {
        log.debug("There are no child user groups of user group: " + userGroupId);
        return null;
      }

      UserGroupHierarchyEntity entity = null;
      TeamsNumberIdentifier[] ids = new TeamsNumberIdentifier[records.size()];
      for (int i = 0; i < records.size(); i++) {
        entity = (UserGroupHierarchyEntity) records.get(i);
        ids[i] = new TeamsNumberIdentifier(entity.getChildGroupId());
        if (log.isDebugEnabled()) {
          if (i > 0) {
            buff.append(",");
          }
          buff.append(ids[i]);
        }
      }
      if (log.isDebugEnabled()) {
        buff.append("].");
        log.debug(buff.toString());
        log.debug("<<<GetChildUserGroupIds");
      }
      return ids;
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    return null;

  }
  
  

  
  /**
   * This method determines if the given TeamsNumberIdentifier refers to a valid user group
   * in the database.
   * 
   * @param userGroupId
   * @throws BaseTeamsException 
   * @return boolean
   */
  private boolean userGroupExists(TeamsNumberIdentifier userGroupId, StorageContext context) throws BaseTeamsException {
    
    log.debug(">>>UserGroupExists");
    boolean rc = false;
    Session hibersession = context.getHibernateSession();
    try {
      Long userGroupIdLong = userGroupId.getTeamsNumberId().longValue();
      // The named query returns a single count. iterate().next() reads that one value, and any
      // non-zero count means the group exists.
      Long count = (Long)hibersession.getNamedQuery(CHECK_USER_GROUP_EXISTS)
                                     .setLong("userGroupId", userGroupIdLong.longValue())
                                     .iterate()
                                     .next();
      rc =  count.longValue() != 0;
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    log.debug("<<<UserGroupExists. Return value is:" + rc);            
    return rc;
  }
  
  

  

  
  /**
   * This method determines if the given TeamsNumberIdentifier refers to a valid security policy
   * in the database.
   * 
   * @param securityPolicyId
   * @throws BaseTeamsException 
   * @return boolean
   */
  private boolean securityPolicyExists(TeamsNumberIdentifier securityPolicyId, StorageContext context) throws BaseTeamsException {
    log.debug(">>>SecurityPolicyExists");
    boolean rc = false;
    Session hibersession = context.getHibernateSession();
    try {
      // This is the same count pattern as userGroupExists. A non-zero count means the policy row
      // exists.
      Long count = (Long)hibersession.getNamedQuery(CHECK_SECURITY_POLICY_EXISTS)
                                     .setLong("securityPolicyId", securityPolicyId.getTeamsNumberId().longValue())
                                     .iterate()
                                     .next();
      rc = count.intValue() != 0;
    }
    catch (HibernateException e) {
      throwHibernateException(e);
    }
    log.debug("<<<SecurityPolicyExists. Return value is: " + rc);
    return rc;
  }
  
    
  /**
   * Pads the given string with trailing spaces up to the given length.
   */
  private String pad(String str, int length) {
    // A null string is padded as the text "null", so debug columns stay aligned.
    if (str == null) {
      return pad("null", length);
    }
    // A string already at or over the length is returned unchanged, never truncated. For example,
    // pad("true", 5) gives "true " and pad("false", 5) gives "false".
    if (str.length() < length) {
      int diff = length - str.length();
      StringBuilder buff = new StringBuilder(str);
      for (int i = 0; i < diff; i++) {
        buff.append(" ");
      }
      return buff.toString();
    }
    return str;
  }
  
}
