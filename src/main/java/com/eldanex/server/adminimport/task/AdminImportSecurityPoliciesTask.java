package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.admin.configurations.AdminConfigurationsHelper;
import com.eldanex.admin.configurations.NumericIdToStringMap;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.task.CreateSecurityPolicyTask;
import com.eldanex.server.security.task.LockSecurityPolicyTask;
import com.eldanex.server.security.task.RetrieveAllSecurityPoliciesTask;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.security.task.UnLockSecurityPolicyTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyPermissionsTask;
import com.eldanex.server.security.task.UpdateSecurityPolicyTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create or update (if required)  Security Policies and corresponding
 * Mappings to User Groups and Permissions and return all added/updated security policies.
 */
public class AdminImportSecurityPoliciesTask extends AdminImportBaseTask<List<SecurityPolicy>>
{
  
  private static final Log log = LogFactory.getLog(AdminImportSecurityPoliciesTask.class);
  
  List<SecurityPolicy> securityPolicies;
  List<SecurityPermissions> securityPermissions;
  NumericIdToStringMap userGroupIdToPathMap;
  /**
   * Filled at the start of executeTask from userGroupIdToPathMap and read by
   * processSecurityPolicyMappings, so that method relies on executeTask having run first.
   */
  Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap = null;
  /**
   * An instance field, so it accumulates across calls if the same task object is executed more
   * than once.
   */
  Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap = new HashMap<String, TeamsNumberIdentifier>();

  public AdminImportSecurityPoliciesTask(List<SecurityPolicy> securityPolicies, 
                                           List<SecurityPermissions> securityPermissions, 
                                           NumericIdToStringMap userGroupIdToPathMap, 
                                           boolean isOverwrite)
  {
    super();
    this.securityPolicies = securityPolicies;
    this.securityPermissions = securityPermissions;
    this.userGroupIdToPathMap = userGroupIdToPathMap;
    this.isOverwrite = isOverwrite;    
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
  {
    // securityPermissions is not checked: it may be null, in which case no permission mappings are
    // imported.
    assertParameterNotNull("securityPolicies", securityPolicies);
    assertParameterNotNull("userGroupIdToPathMap", userGroupIdToPathMap);
    assertParameterNotNull("userGroupIdToPathMap.idToStringMap", userGroupIdToPathMap.getIdToStringMap());
  }

  @Override
  protected TaskResult<List<SecurityPolicy>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
  {
    
    // if no Security Policies exist in XML then return.
    if(isConfigurationEmpty(securityPolicies))
    {
      // Returns a result with no list set, unlike the normal path which always sets a list,
      // possibly empty.
      return new TaskResult<List<SecurityPolicy>>();
    }
    
    List<SecurityPolicy> addedSecurityPolicies = new ArrayList<SecurityPolicy>();
    List<SecurityPolicy> updatedSecurityPolicies = new ArrayList<SecurityPolicy>();
    List<SecurityPolicy> finalSecurityPolicyList = new ArrayList<SecurityPolicy>();
    
    Map<TeamsNumberIdentifier, String> xmlSecPolicyIdToNameMap = new HashMap<TeamsNumberIdentifier, String>();
    Map<String, TeamsNumberIdentifier> xmlSecPolicyNameToIdMap = new HashMap<String, TeamsNumberIdentifier>();
    Map<String, TeamsNumberIdentifier> existingSecPolicyNameToIdMap = new HashMap<String, TeamsNumberIdentifier>();

    xmlUserGroupIdToPathMap = userGroupIdToPathMap.getIdToStringMap();
    
    //store all xml Security Policy names and ids into maps to reference when creating Security Policy Mappings
    for(SecurityPolicy securityPolicy: securityPolicies)
    {
      // Duplicate names or ids in the XML overwrite earlier entries here; the last policy with a
      // given name decides the id used for overwrite comparison.
      xmlSecPolicyIdToNameMap.put(securityPolicy.getId(), securityPolicy.getName());
      xmlSecPolicyNameToIdMap.put(securityPolicy.getName(), securityPolicy.getId());
    }
    
    //retrieve all existing User Groups and store paths & Ids for use when creating Security Policy Mappings
    try
    {
      RetrieveAllUserGroupsTask retrieveExistingTask = new RetrieveAllUserGroupsTask();
      // Fetched before any policy is processed so every permission mapping can resolve groups by
      // path without further server calls.
      List<UserGroup> existingUserGroups = Arrays.asList((UserGroup[])retrieveExistingTask.execute(request, session).getResultObject());
      for(UserGroup userGroup : existingUserGroups)
      {
        existingUserGroupPathToIdMap.put(userGroup.getPath(), userGroup.getId());
      }
    }
    catch (BaseTeamsException bte)
    {
      // Each retrieval failure is logged, annotated with user-facing text and rethrown, so the
      // import stops before any policy is changed.
      log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "User Groups") + bte.getMessage());
      String errorText = "Error retrieving existing User Groups";
      addErrorMessageToExceptionData(bte, errorText, true);
      throw bte;
    }
    
    Map<String, List<SecurityPermissions>> securityPolicyNameToSecurityPermissionsMap = new HashMap<String, List<SecurityPermissions>>();
    //process Security Permissions Mappings found and sort by Security Policy name
    if(securityPermissions != null && !securityPermissions.isEmpty())
    {
      for(SecurityPermissions securityPermission: securityPermissions)
      {
        // Permissions are grouped by policy name rather than XML id because the id of each policy
        // is replaced during create or overwrite; a permission whose policy id is absent from the
        // XML is grouped under a null name and never looked up.
        String securityPolicyName = xmlSecPolicyIdToNameMap.get(securityPermission.getSecurityPolicyId());
        List<SecurityPermissions> permissions;
        if(securityPolicyNameToSecurityPermissionsMap.containsKey(securityPolicyName))
        {
          permissions = securityPolicyNameToSecurityPermissionsMap.get(securityPolicyName);
        }
        else
        {
          permissions = new ArrayList<SecurityPermissions>();
        }
        permissions.add(securityPermission);
        securityPolicyNameToSecurityPermissionsMap.put(securityPolicyName, permissions);
      }
    }
    
    // retrieve all existing Security Policies and store names & Ids
    List<String> existingSecurityPolicyNames = new ArrayList<String>();
    try
    {
      RetrieveAllSecurityPoliciesTask retrieveExistingTask = new RetrieveAllSecurityPoliciesTask();
      List<SecurityPolicy> existingsecurityPolicies = Arrays.asList((SecurityPolicy[])retrieveExistingTask.execute(request, session).getResultObject());
      for (SecurityPolicy existingSecurityPolicy: existingsecurityPolicies)
      {
        // The name list feeds the duplicate check; the map supplies the existing id used when
        // overwriting.
        existingSecurityPolicyNames.add(existingSecurityPolicy.getName());
        existingSecPolicyNameToIdMap.put(existingSecurityPolicy.getName(), existingSecurityPolicy.getId());
      }
    }
    catch (BaseTeamsException bte)
    {
      log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Security Policies") + bte.getMessage());
      String errorText = "Error retrieving existing Security Policies";
      addErrorMessageToExceptionData(bte, errorText, true);
      throw bte;
    }
    
    //iterate through all Security Policies found in .xml
    for(SecurityPolicy securityPolicy: securityPolicies)
    {
      //if this security policy is a system security policy then it is NOT allowed to be imported/overwritten at all
      if(securityPolicy.getOwnershipType().equalsIgnoreCase("SYSTEM"))
      {
        //log a message and continue onto the next security policy
        log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: system config is not allowed to change.", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()));
        continue;
      }
      
      //if security policy does NOT exist create it and add to newly created list
      if(!AdminImportUtils.isDuplicateName(securityPolicy.getName(), existingSecurityPolicyNames))
      {
        //create new security policy
        try
        {
          CreateSecurityPolicyTask createSecurityPolicytask = new CreateSecurityPolicyTask(securityPolicy);
          // The create task is built from this object before its id is cleared, so the id sent on
          // create is null; the id from the XML is replaced by the one returned, and the error
          // message below then shows null if creation fails.
          securityPolicy.setId(null);
          TeamsNumberIdentifier newSecurityPolicyId = (TeamsNumberIdentifier)createSecurityPolicytask.execute(request, session).getResultDetails().getResultObject();
          // From here on the policy carries its server id, which the lock, the permission mapping
          // and the unlock all depend on; the mapping step copies it onto every permission.
          securityPolicy.setId(newSecurityPolicyId);
          log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName())); 
        }
        catch (BaseTeamsException bte)
        {
          log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Security Policy", String.valueOf(securityPolicy.getId()), securityPolicy.getName()) + bte.getMessage());
          String errorText = String.format("Error creating Security Policy [Id: %s; Name: %s]", String.valueOf(securityPolicy.getId()), securityPolicy.getName());
          addErrorMessageToExceptionData(bte, errorText, true);
          throw bte;
        }
        
        //lock the security policy before set up permissions for it
        lockSecurityPolicy(securityPolicy, request, session);
        
        // Runs between lock and unlock; if it throws, the finally below still unlocks the new
        // policy.
        try
        {
          processSecurityPolicyMappings(securityPolicy, AdminConfigurationsHelper.PROCESS_ACTION.CREATE, securityPolicyNameToSecurityPermissionsMap.get(securityPolicy.getName()), session, request);
        }
        finally
        {
          //unlock the newly created security policy
          unlockSecurityPolicy(securityPolicy, request, session);
        }
        
        addedSecurityPolicies.add(securityPolicy);
      }
      else 
      {
        //if isOverwrite flag is true then use the imported copy to overwrite the existing one
        if(isOverwrite)
        {
          //if the xml Id differs from the existing Id (matched by name) then use the existing Id
          long xmlSecPolicyId = xmlSecPolicyNameToIdMap.get(securityPolicy.getName()).asLong();
          // The name passed the duplicate check against existingSecurityPolicyNames, built in the
          // same loop as this map, so the lookup finds an entry for it.
          long existingSecPolicyId = existingSecPolicyNameToIdMap.get(securityPolicy.getName()).asLong();
          if(xmlSecPolicyId != existingSecPolicyId)
          {
            // Ids from the XML are only meaningful inside that file, so a policy matched by name
            // is rewritten to the existing id. For example, XML id 12 matched by name to existing
            // id 40 becomes 40 before lock and update.
            securityPolicy.setId(new TeamsNumberIdentifier(existingSecPolicyId));
          }
          //update existing Security Policy in the database
          
          //lock the security policy before updating it
          lockSecurityPolicy(securityPolicy, request, session);
          try
          {
            
          try
          {
            UpdateSecurityPolicyTask updateSecurityPolicyTask = new UpdateSecurityPolicyTask(securityPolicy);
            updateSecurityPolicyTask.execute(request, session);
            log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()));
          }
          catch (BaseTeamsException bte)
          {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()) + bte.getMessage());
            String errorText = String.format("Error updating Security Policy [Id: %s; Name: %s]", securityPolicy.getId().toString(), securityPolicy.getName());
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
          }
          
          // As with create, a failure here still reaches the unlock in the finally below.
          processSecurityPolicyMappings(securityPolicy, AdminConfigurationsHelper.PROCESS_ACTION.UPDATE, securityPolicyNameToSecurityPermissionsMap.get(securityPolicy.getName()), session,
              request);
          }
          finally
          {
            //unlock the updated security policy
            unlockSecurityPolicy(securityPolicy, request, session);
          }
            
          updatedSecurityPolicies.add(securityPolicy);
        }
        else
        {
          //do nothing to the existing security policy if isOverwrite is false
          log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()));
        }
      }
    }
    
    // Created policies come first, then overwritten ones, each in XML order.
    finalSecurityPolicyList.addAll(addedSecurityPolicies);
    finalSecurityPolicyList.addAll(updatedSecurityPolicies);
     
    TaskResult<List<SecurityPolicy>> result = new TaskResult<List<SecurityPolicy>>();
    result.setResultObject(finalSecurityPolicyList);
    return result;
  }

  /**
   * Process Security Policy Mappings for passed in securityPolicy and process appropriate create/update methods, as was passed in into action parameter
   * 
   * @param securityPolicy
   * @param action
   * @param securityPermissions
   * @param session
   * @param request
   * @throws BaseTeamsException
   */
  private void processSecurityPolicyMappings(SecurityPolicy securityPolicy, AdminConfigurationsHelper.PROCESS_ACTION action, List<SecurityPermissions> securityPermissions, SecuritySession session,
      TaskRequest request) throws BaseTeamsException
  {
    // A null or empty list leaves the permissions of the policy as they are, on create and on
    // update.
    if(securityPermissions != null && !securityPermissions.isEmpty())
    {
      log.info(String.format("(Processing permissions mapping) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()));
      
      //check to make sure all of the User Groups exist for updating the security policy permissions
      for(SecurityPermissions permissions: securityPermissions)
      {
        TeamsNumberIdentifier userGroupId = permissions.getUserGroupId();
        // User group ids in the XML are translated by path: XML id to path through the imported
        // map, then path to the id of the group already on this server.
        String xmlUserGroupPath = xmlUserGroupIdToPathMap.get(userGroupId);
        //if the user group path is found in xmlUserGroupIdToPathMap and existingUserGroupPathToIdMap,
        // then overwrite the Id with the existing User Group Id matching the path.
        if(xmlUserGroupPath != null && existingUserGroupPathToIdMap.containsKey(xmlUserGroupPath))
        {
          userGroupId = existingUserGroupPathToIdMap.get(xmlUserGroupPath);
          // This mutates the permission objects passed in, so they keep the server ids after the
          // call.
          permissions.setUserGroupId(userGroupId);
          //also point the permissions to the Id of the imported security policy
          permissions.setSecurityPolicyId(securityPolicy.getId());
        }
        //if the user group is unknown then error & stop processing
        else
        {
          String actionType = action.equals(AdminConfigurationsHelper.PROCESS_ACTION.CREATE) ? "create" : "update";
          log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> unknown user group [User Group Id: %s; Path: %s].", 
                  "Security Policy", userGroupId.toString(), xmlUserGroupPath));
          
          String errorText = String.format("Unable to " + actionType + " Security Policy [Id: %s; Name: %s] due to an unknown User Group [Id: %s; Path: %s]", 
              securityPolicy.getId().toString(), securityPolicy.getName(), userGroupId.toString(), xmlUserGroupPath);
          // Passes false where the other handlers pass true, since this exception is created here
          // rather than raised by a server task.
          BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.does.not.exist", errorText);  
          addErrorMessageToExceptionData(bte, errorText, false);
          throw bte;
        }
      }
      
      try
      {
        UpdateSecurityPolicyPermissionsTask updateSecurityPolicyPermissionsTask = new UpdateSecurityPolicyPermissionsTask(securityPermissions);
        updateSecurityPolicyPermissionsTask.execute(request, session);
        // Uses the policy id of the first permission; by this point every entry in the list has
        // been set to the same policy id.
        log.info(String.format("Import Configuration -> [Type: %s].", "Security Permissions") + String.format(" [Security Policy Id: %s]: update.", securityPermissions.get(0).getSecurityPolicyId().toString()));

      }
      catch (BaseTeamsException bte)
      {
        log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Security Permissions") + String.format("[Security Policy Id: %s] ", securityPermissions.get(0).getSecurityPolicyId().toString()) + bte.getMessage());
        String errorText = String.format("Error updating Security Permissions for Security Policy [Id: %s; Name: %s]", securityPolicy.getId().toString(), securityPolicy.getName());
        addErrorMessageToExceptionData(bte, errorText, true);
        throw bte;
      }
    }
    else
    {
      log.info(String.format("(Import permissions mapping empty) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()));
    }
  }

  private void lockSecurityPolicy(SecurityPolicy securityPolicy, TaskRequest request, SecuritySession session)
      throws BaseTeamsException
  {
    try
    {
      LockSecurityPolicyTask lockSecurityPolicyTask = new LockSecurityPolicyTask(securityPolicy.getId());
      lockSecurityPolicyTask.execute(request, session);
    }
    catch(BaseTeamsException bte)
    {
      log.error(String.format("ERROR -> locking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()) + bte.getMessage());
      String errorText = String.format("Unable to lock Security Policy [Id: %s; Name: %s]", securityPolicy.getId().toString(), securityPolicy.getName());
      addErrorMessageToExceptionData(bte, errorText, true);
      throw bte;
    }
  }

  private void unlockSecurityPolicy(SecurityPolicy securityPolicy, TaskRequest request, SecuritySession session)
      throws BaseTeamsException
  {
    try
    {
      // With failSilently false, an unlock error is raised and ends the import after the policy
      // changes have already been made.
      Boolean failSilently = Boolean.FALSE;
      UnLockSecurityPolicyTask unLockSecurityPolicyTask = new UnLockSecurityPolicyTask(securityPolicy.getId(), failSilently);
      unLockSecurityPolicyTask.execute(request, session);
    }
    catch(BaseTeamsException bte)
    {
      log.error(String.format("ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Security Policy", securityPolicy.getId().toString(), securityPolicy.getName()) + bte.getMessage());
      String errorText = String.format("Unable to unlock Security Policy [Id: %s; Name: %s]", securityPolicy.getId().toString(), securityPolicy.getName());
      addErrorMessageToExceptionData(bte, errorText, true);
      throw bte;
    }
  }

}
