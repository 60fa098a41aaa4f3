/*
 * Imports user group configuration into the stored system. Field restrictions are written first.
 * Then each imported group is matched by path against the stored groups and is either created
 * under its resolved parent or, when overwrite is on, updated in place, with its branding link and
 * field restriction links brought in line with the import data. Groups are joined by path and
 * brandings by name, because imported ids are not used as stored ids for those. Each group write
 * sits between a lock and an unlock of a group, and any failed step logs, attaches a message and
 * rethrows, so the import stops with earlier writes kept.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.admin.configurations.AdminConfigurationsHelper;
import com.eldanex.admin.configurations.IdToStringMap;
import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.security.field.UserGroupFieldRestrictionMap;
import com.eldanex.server.branding.task.AddUserGroupBrandingTask;
import com.eldanex.server.branding.task.DeleteUserGroupBrandingTask;
import com.eldanex.server.branding.task.RetrieveAllBrandConfigurationTask;
import com.eldanex.server.branding.task.RetrieveUserGroupBrandingsOnCurrentSessionTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.field.task.AddFieldRestrictionToUserGroupTask;
import com.eldanex.server.security.field.task.CreateNewRestirctionTask;
import com.eldanex.server.security.field.task.GetAllFieldRestrictionTask;
import com.eldanex.server.security.field.task.GetAllUserGroupFieldRestrictionMapsTask;
import com.eldanex.server.security.field.task.RemoveFieldRestrictionFromUserGroupTask;
import com.eldanex.server.security.field.task.UpdateFieldRestrictionTask;
import com.eldanex.server.security.task.LockUserGroupTask;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.security.task.UnLockUserGroupTask;
import com.eldanex.server.security.task.UpsertUserGroupTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Its result object is the list of groups that were created or updated. Everything it needs is
 * passed to the constructor and read later by executeTask.
 */
public class AdminImportUserGroupsTask extends AdminImportBaseTask<List<UserGroup>>
{
    private static final Log log = LogFactory
            .getLog(AdminImportUserGroupsTask.class);

    // Input parameters.
    List<FieldRestriction> fieldRestrictionList;
    /**
     * Groups from the import data. Their ids serve as join keys for parents, brandings and
     * restriction links within the import data, and are turned into paths before anything is
     * matched against stored groups.
     */
    List<UserGroup> userGroupList;
    /**
     * Pairs of an imported group id and an imported branding id. The branding id is turned into a
     * stored branding id through brandingIdToNameMap and the stored branding names.
     */
    List<UserGroupBranding> userGroupBrandingList;
    /**
     * Links between imported group ids and field restriction ids. Group ids are turned into paths,
     * while restriction ids are passed on to the link tasks without mapping.
     */
    List<UserGroupFieldRestrictionMap> userGroupFieldRestrictionMap;
    /**
     * Gives the name of each imported branding id. An imported branding whose name has no stored
     * branding of the same name, compared ignoring case, stops the import in mapBrandings.
     */
    IdToStringMap brandingIdToNameMap;

    public AdminImportUserGroupsTask(
            List<FieldRestriction> restrictionList, List<UserGroup> userGroupList,
            List<UserGroupBranding> userGroupBrandingList,
            List<UserGroupFieldRestrictionMap> userGroupFieldRestrictionMap,
            IdToStringMap brandingIdToNameMap, boolean isOverwrite)
    {
        // The lists are kept as given. This class calls no setters on their elements and clones
        // each group before changing it, so the caller's objects keep their values.
        this.fieldRestrictionList = restrictionList;
        this.userGroupList = userGroupList;
        this.userGroupBrandingList = userGroupBrandingList;
        this.userGroupFieldRestrictionMap = userGroupFieldRestrictionMap;
        this.brandingIdToNameMap = brandingIdToNameMap;
        this.isOverwrite = isOverwrite;
    }

    /**
     * Validates whether all the input parameters are supplied.
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Only these inputs are checked here. The other three lists are iterated later without a
        // null check, so they must not be null either.
        assertParameterNotNull("userGroupList", userGroupList);
        assertParameterNotNull("brandingIdToNameMap", brandingIdToNameMap);
        // The inner map is what mapBrandings reads, so it is checked apart from its holder.
        assertParameterNotNull("brandingIdToNameMap.idToStringMap",
                brandingIdToNameMap.getIdToStringMap());
    }

    /**
     * 
     * @param request
     * @param session
     * @return List<UserGroup> - User Groups created and updated.
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult<List<UserGroup>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // An empty group list ends the task with a result that carries no object. Field
        // restrictions are then not imported either, because that step comes after this check.
        if (isConfigurationEmpty(userGroupList))
        {
            // Nothing to import
            return new TaskResult<List<UserGroup>>();
        }
        
        // Filled by processUserGroups through its last argument. The method's return value is not
        // used; this list is.
        List<UserGroup> finalUserGroupList = new ArrayList<UserGroup>();
        // Process field restrictions
        processFieldRestrictions(fieldRestrictionList, session, request);
        
        // Process the user groups in the list.
        processUserGroups(userGroupList, userGroupBrandingList,
                userGroupFieldRestrictionMap,
                brandingIdToNameMap, session, request, finalUserGroupList);

        // Created groups come first in the list, then updated ones, whatever their order in the
        // import data. Skipped groups are not included.
        TaskResult<List<UserGroup>> result = new TaskResult<List<UserGroup>>();
        result.setResultObject(finalUserGroupList);
        return result;
    }

    /**
     * Works in three stages. It reads all stored groups, group brandings, restriction links and
     * brandings; it builds path-keyed maps for both the stored side and the imported side; then it
     * walks the imported groups in list order. List order matters, because a new group's parent
     * must already be stored or appear earlier in the list.
     */
    private List<UserGroup> processUserGroups(
            List<UserGroup> userGroups,
            List<UserGroupBranding> userGroupBrandings,
            List<UserGroupFieldRestrictionMap> userGroupFieldRestrictionMaps,
            IdToStringMap brandingIdToNameMap, SecuritySession session,
            TaskRequest request, List<UserGroup> finalList) throws BaseTeamsException
    {
        // Kept apart from updatedUserGroups so that finalList can list creations before updates.
        List<UserGroup> addedUserGroups = new ArrayList<UserGroup>();
        List<UserGroup> updatedUserGroups = new ArrayList<UserGroup>();
        List<UserGroup> existingUserGroups = null;
        // Read once before the loop and never extended, so it holds only paths stored before this
        // import. It alone decides whether a group is new.
        List<String> existingUserGroupPaths = new ArrayList<String>();
        // Imported branding id to branding name, taken from the validated input map.
        Map<TeamsIdentifier, String> xmlBrandingIdToNameMap = brandingIdToNameMap
                .getIdToStringMap();
        List<UserGroupBranding> existingUserGroupBrandings = null;
        // Stored group path to its branding id. If a stored group has several branding rows, the
        // last one read replaces the earlier ones.
        Map<String, TeamsIdentifier> existingUserGroupPathToBrandingIdMap =
                new HashMap<String, TeamsIdentifier>();
        // Imported group path to imported branding id, with the same rule that a later row for the
        // same group replaces an earlier one.
        Map<String, TeamsIdentifier> xmlUserGroupPathToBrandingIdMap = new HashMap<String, TeamsIdentifier>();
        List<UserGroupFieldRestrictionMap> existingUserGroupFieldRestrictionMaps = null;
        // Stored group path to its set of restriction ids. These sets are cut down in place when
        // an overwrite works out which links to remove.
        Map<String, Set<TeamsNumberIdentifier>> existingUserGroupPathToFieldRestrictionIdsMap = new HashMap<String, Set<TeamsNumberIdentifier>>();
        // Imported group path to its restriction ids. These sets are also changed in place during
        // an overwrite, leaving only the ids to add.
        Map<String, Set<TeamsNumberIdentifier>> xmlUserGroupPathToFieldRestrictionIdsMap = new HashMap<String, Set<TeamsNumberIdentifier>>();
        // Imported id to path. Every imported group id reference (parent, branding row,
        // restriction link) is turned into a path through this map.
        Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap = new HashMap<TeamsNumberIdentifier, String>();
        Map<TeamsNumberIdentifier, String> existingUserGroupIdToPathMap = new HashMap<TeamsNumberIdentifier, String>();
        // Stored path to stored id. After each new group is created, its path and new id are added
        // here, which lets later children in the same import find it as their parent.
        Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap = new HashMap<String, TeamsNumberIdentifier>();
        // Stored id to stored group. It is used only to carry the stored preference template id
        // into an overwrite.
        Map<TeamsNumberIdentifier, UserGroup> existingUserGroupIdToUserGroupMap = new HashMap<TeamsNumberIdentifier, UserGroup>();
        for(UserGroup userGroup : userGroups)
        {
            // Built from the original imported objects, so the keys stay the imported ids even
            // after the clones get other ids.
            xmlUserGroupIdToPathMap.put(userGroup.getId(), userGroup.getPath());
        }
        
        // Get all existing UserGroup objects
        try
        {
            // The result object is a UserGroup array. Arrays.asList wraps it as a fixed-size list
            // that is only read below.
            RetrieveAllUserGroupsTask retrieveAllUserGroupsTask = new com.eldanex.server.security.task.RetrieveAllUserGroupsTask();
            TaskResult userGroupResult = retrieveAllUserGroupsTask.execute(
                    request, session);
            existingUserGroups = Arrays
                    .asList((UserGroup[]) userGroupResult.getResultObject());
        }
        catch (BaseTeamsException bte)
        {
            log.error(String.format(
                            "ERROR -> Import Configuration -> Get all %s. ",
                            "User Groups") + bte.getMessage());
            String errorText = "Error retrieving existing User Groups";
            // Every catch below follows the same pattern: log, attach a readable message to the
            // caught exception, and rethrow it unchanged. Field restrictions already written by
            // processFieldRestrictions stay in place when any of these reads fail.
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        // Get all existing UserGroupBranding objects
        try
        {
            RetrieveUserGroupBrandingsOnCurrentSessionTask retrieveBrandingTask = new RetrieveUserGroupBrandingsOnCurrentSessionTask(
                    true);
            TaskResult<List<UserGroupBranding>> userGroupBrandingResult = retrieveBrandingTask
                    .execute(request, session);
            existingUserGroupBrandings = userGroupBrandingResult
                    .getResultObject();
        }
        catch (BaseTeamsException bte)
        {
            log.error(String.format(
                            "ERROR -> Import Configuration -> Get all %s. ",
                            "User Group Brandings") + bte.getMessage());
            String errorText = "Error retrieving existing User Group Brandings";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        // Get all existing UserGroupFieldRestriction objects
        try
        {
            GetAllUserGroupFieldRestrictionMapsTask getAllUserGroupFieldRestrictionMapsTask = new GetAllUserGroupFieldRestrictionMapsTask();
            TaskResult<List<UserGroupFieldRestrictionMap>> userGroupFRestrictionresult = getAllUserGroupFieldRestrictionMapsTask
                    .execute(request, session);
            existingUserGroupFieldRestrictionMaps = userGroupFRestrictionresult
                    .getResultObject();
        }
        catch (BaseTeamsException bte)
        {
            log.error(String.format(
                            "ERROR -> Import Configuration -> Get all %s. ",
                            "User Group Field Restrictions") + bte.getMessage());
            String errorText = "Error retrieving existing User Group Field Restrictions";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        // Keys are compared ignoring case, so an imported branding named "blue" matches a stored
        // branding named "Blue". Two stored names that differ only in case collapse to the one
        // read later.
        Map<String, TeamsIdentifier> existingBrandingNameToIdMap = new TreeMap<String,TeamsIdentifier>(String.CASE_INSENSITIVE_ORDER);
        List<Branding> existingBrandingObjects = null;

        try
        {
            // Stored brandings are read so that imported branding names can be matched to stored
            // branding ids.
            RetrieveAllBrandConfigurationTask retrieveBrandingTask = new RetrieveAllBrandConfigurationTask();
            TaskResult<List<Branding>> result = retrieveBrandingTask
                    .execute(request, session);
            existingBrandingObjects = result.getResultObject();
        }
        catch (BaseTeamsException bte)
        {
            log.error(String.format(
                    "ERROR -> Import Configuration -> Get all %s. ",
                    "Brandings") + bte.getMessage());
            String errorText = "Error retrieving existing Brandings";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }
        // A null or empty branding list leaves the name map empty, so any imported branding then
        // fails in mapBrandings.
        if (existingBrandingObjects != null && existingBrandingObjects.size() > 0)
        {
            for(Branding existingBranding : existingBrandingObjects)
            {
                existingBrandingNameToIdMap.put(existingBranding.getName(), existingBranding.getId());
            }
        }
        
        for(UserGroup existingUserGroup : existingUserGroups)
        {
            // The paths of all stored groups feed the new-versus-existing test in the main loop.
            existingUserGroupPaths.add(existingUserGroup.getPath());
            existingUserGroupIdToPathMap.put(existingUserGroup.getId(), existingUserGroup.getPath());
            existingUserGroupPathToIdMap.put(existingUserGroup.getPath(), existingUserGroup.getId());
            existingUserGroupIdToUserGroupMap.put(existingUserGroup.getId(), existingUserGroup);
        }
        
        // Stored branding rows are keyed by the path of their group. A row whose group id has no
        // stored group lands under a null key.
        for(UserGroupBranding existingUserGroupBranding : existingUserGroupBrandings)
        {
            // Branding rows hold raw ids, so they are wrapped in identifier objects to match the
            // keys of the id maps.
            TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(existingUserGroupBranding.getUserGroupId());
            TeamsIdentifier brandingId = new TeamsIdentifier(existingUserGroupBranding.getBrandingId());
            existingUserGroupPathToBrandingIdMap.put(existingUserGroupIdToPathMap.get(userGroupId), brandingId);
        }
        
        for(UserGroupBranding userGroupBranding : userGroupBrandings)
        {
            TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(userGroupBranding.getUserGroupId());
            TeamsIdentifier brandingId = new TeamsIdentifier(userGroupBranding.getBrandingId());
            // The group id is looked up in the imported id map, not the stored one, because these
            // rows come from the import data.
            xmlUserGroupPathToBrandingIdMap.put(xmlUserGroupIdToPathMap.get(userGroupId), brandingId);
        }
        
        for(UserGroupFieldRestrictionMap existingUserGroupFieldRestrictionMap : existingUserGroupFieldRestrictionMaps)
        {
            // Raw ids go through Long.valueOf before wrapping, so they match the identifier type
            // used as map keys.
            TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(Long.valueOf(existingUserGroupFieldRestrictionMap.getUserGroupId()));
            TeamsNumberIdentifier fieldRestrictionId = new TeamsNumberIdentifier(Long.valueOf(existingUserGroupFieldRestrictionMap.getRestrictionId()));
            String xmlUserGroupPath = existingUserGroupIdToPathMap.get(userGroupId);
            // Gathers all restriction ids of one group into a single set. A repeated link
            // collapses because the set ignores duplicates.
            if (existingUserGroupPathToFieldRestrictionIdsMap.containsKey(xmlUserGroupPath))
            {
                Set<TeamsNumberIdentifier> currentFieldRestrictionIds = existingUserGroupPathToFieldRestrictionIdsMap.get(xmlUserGroupPath);
                currentFieldRestrictionIds.add(fieldRestrictionId);
            }
            else
            {
                Set<TeamsNumberIdentifier> newFieldRestrictionIds = new HashSet<TeamsNumberIdentifier>();
                newFieldRestrictionIds.add(fieldRestrictionId);
                existingUserGroupPathToFieldRestrictionIdsMap.put(xmlUserGroupPath, newFieldRestrictionIds);
            }
        }
        
        // Same shape as the stored loop above, but over the imported links.
        for(UserGroupFieldRestrictionMap userGroupFieldRestrictionMap : userGroupFieldRestrictionMaps)
        {
            TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(Long.valueOf(userGroupFieldRestrictionMap.getUserGroupId()));
            TeamsNumberIdentifier fieldRestrictionId = new TeamsNumberIdentifier(Long.valueOf(userGroupFieldRestrictionMap.getRestrictionId()));
            // Imported links are resolved to paths with the imported id map, so they line up with
            // the stored maps under the path of the same group.
            String xmlUserGroupPath = xmlUserGroupIdToPathMap.get(userGroupId);
            if (xmlUserGroupPathToFieldRestrictionIdsMap.containsKey(xmlUserGroupPath))
            {
                Set<TeamsNumberIdentifier> currentFieldRestrictionIds = xmlUserGroupPathToFieldRestrictionIdsMap.get(xmlUserGroupPath);
                currentFieldRestrictionIds.add(fieldRestrictionId);
            }
            else
            {
                Set<TeamsNumberIdentifier> newFieldRestrictionIds = new HashSet<TeamsNumberIdentifier>();
                newFieldRestrictionIds.add(fieldRestrictionId);
                xmlUserGroupPathToFieldRestrictionIdsMap.put(xmlUserGroupPath, newFieldRestrictionIds);
            }
        }

        // Create or update each UserGroup
        for (UserGroup uG : userGroups)
        {
            // Work happens on a clone, so the imported object keeps its imported id, which
            // xmlUserGroupIdToPathMap still needs for later children.
            UserGroup userGroup = cloneUserGroup(uG);
            TeamsNumberIdentifier parentId = null;
            // A path that is not among the stored paths means a new group. Otherwise the group
            // exists and is updated only when overwrite is on.
            if (!AdminImportUtils.isDuplicateName(userGroup.getPath(), existingUserGroupPaths))
            {
                // userGroup is a new user group
                String xmlUserGroupPath = userGroup.getPath();
                
                // Get the new parentId for the new group. It may not exist yet
                // if the parent group is in the same import job and is also new.
                // This is OK as long as the preceding groups are present in the
                // input XML. In that case the parent will be created before this
                // group, which is child.
                userGroup.setId(null);
                // Example: imported "/Root" with id 5 is stored as id 40, and imported
                // "/Root/Team" has parent id 5. This gives parentPath "/Root" and parentId 40. A
                // parent id with no imported path gives a blank parentPath, leaves parentId null
                // and leads to the invalid parent error below.
                String parentPath = xmlUserGroupIdToPathMap.get(userGroup.getParentId());
                if(!StringUtils.isBlank(parentPath))
                {
                    // This map gains each newly created group, so a parent created earlier in this
                    // loop is found here.
                    parentId = existingUserGroupPathToIdMap.get(parentPath);   
                }
                // Null here means the parent is neither stored nor created earlier in this import.
                if (parentId != null)
                {
                    TeamsNumberIdentifier newUserGroupId; 
                    // Lock parent group before adding new child group
                    try
                    {
                        // The parent stays locked for the whole create, brand and restrict
                        // sequence. The lock call is outside the inner try, so a lock failure
                        // needs no unlock.
                        LockUserGroupTask lockUserGroupTask = new LockUserGroupTask(parentId);
                        lockUserGroupTask.execute(request, session);
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String.format(
                                        "ERROR -> locking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "User Group", parentId.getId(), parentPath) + bte.getMessage());
                        String errorText = String
                                .format("Unable to lock User Group [Id: %s; Name: %s]", parentId.getId(), parentPath);
                        addErrorMessageToExceptionData(bte, errorText, true);
                        // Each failure rethrows and ends the import. Groups, brandings and
                        // restrictions written before the failure stay in place.
                        throw bte;
                    }
                    // A failure inside this block unlocks the parent through unlockAfterFailure
                    // before the exception goes on, so the lock is not left held. The failed step
                    // has already logged and attached its own message.
                    try
                    {
                    // Create new group
                    try
                    {
                        // The parent id is passed apart from the group. The group's id was set to
                        // null above, so the upsert creates a new group, and the new id is read
                        // from the result details.
                        UpsertUserGroupTask upsertUserGroupTask = new UpsertUserGroupTask(
                                parentId, userGroup);
                        newUserGroupId = (TeamsNumberIdentifier) upsertUserGroupTask
                                .execute(request, session).getResultDetails()
                                .getResultObject();
                        // The clone takes the new id, so the new id is what addedUserGroups
                        // returns.
                        userGroup.setId(newUserGroupId);
                        log.info(String.format(
                                "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                                "User Groups", newUserGroupId, userGroup.getName()));
                    }
                    catch (BaseTeamsException bte)
                    {
                        // The id is logged as empty because the create returned none.
                        log.error(String.format(
                                        "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "User Group", "", userGroup.getName()) + bte.getMessage());
                        String errorText = String
                                .format("Error creating User Group [Name: %s, Path: %s]", userGroup.getName(),
                                        userGroup.getPath());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }

                    // Add new brandings
                    if (xmlUserGroupPathToBrandingIdMap.containsKey(xmlUserGroupPath))
                    {
                        // The imported branding id is turned into a stored branding id by name. An
                        // unknown name throws here, inside the block, so the parent is still
                        // unlocked.
                        TeamsIdentifier mappedBrandingId = mapBrandings(userGroup, newUserGroupId, xmlUserGroupPathToBrandingIdMap.get(xmlUserGroupPath),
                                AdminConfigurationsHelper.PROCESS_ACTION.CREATE, xmlBrandingIdToNameMap, existingBrandingNameToIdMap);
                        try
                        {
                            // newUserGroupId is used rather than the imported id, because the
                            // branding row must point at the stored group.
                            AddUserGroupBrandingTask addUserGroupBrandingTask = new AddUserGroupBrandingTask(
                                    newUserGroupId, mappedBrandingId);
                            addUserGroupBrandingTask.execute(request, session);
                        }
                        catch (BaseTeamsException bte)
                        {
                            log.error(String.format(
                                            "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                            "User Group", "", userGroup.getName()) + bte.getMessage());
                            String errorText = String
                                    .format("Error adding Branding to User Group [Name: %s, Path: %s]",
                                            userGroup.getName(), userGroup.getPath());
                            addErrorMessageToExceptionData(bte, errorText, true);
                            throw bte;
                        }
                    }
                    // Add new field restrictions
                    if (xmlUserGroupPathToFieldRestrictionIdsMap.containsKey(xmlUserGroupPath))
                    {
                        // The whole imported set is linked in one call, since a group created just
                        // now has no links yet.
                        Set<TeamsNumberIdentifier> fieldRestrictionIds = xmlUserGroupPathToFieldRestrictionIdsMap.get(xmlUserGroupPath);
                        try
                        {
                            // Restriction ids are passed as they appear in the import data,
                            // without mapping. processFieldRestrictions ran first, so new
                            // restrictions have already been written before they are linked.
                            AddFieldRestrictionToUserGroupTask addFieldRestrictionToUserGroupTask = new AddFieldRestrictionToUserGroupTask(
                                    fieldRestrictionIds, newUserGroupId);
                            addFieldRestrictionToUserGroupTask.execute(request, session);
                        }
                        catch (BaseTeamsException bte)
                        {
                            log.error(String.format(
                                    "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                    "User Group", "", userGroup.getName()) + bte.getMessage());
                            String errorText = String
                                    .format("Error adding Field Restrictions to User Group [Name: %s, Path: %s]",
                                            userGroup.getName(), userGroup.getPath());
                            addErrorMessageToExceptionData(bte, errorText, true);
                            throw bte;
                        }
                    }
                    
                    }
                    catch (BaseTeamsException bte)
                    {
                        // Runs for a failed create, branding or restriction step. The group may
                        // already be stored at this point and stays stored.
                        unlockAfterFailure(parentId, request, session);
                        throw bte;
                    }
                    // Unlock parent group
                    try
                    {
                        // The normal unlock sits after the try, so a failure here is reported as
                        // an unlock error instead of triggering a second unlock.
                        UnLockUserGroupTask unLockUserGroupTask = new UnLockUserGroupTask(
                                parentId, Boolean.FALSE);
                        unLockUserGroupTask.execute(request, session);
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String.format(
                                        "ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "User Group", parentId.getId(), parentPath)
                                + bte.getMessage());
                        String errorText = String
                                .format("Unable to unlock User Group [Id: %s; Name: %s]", parentId.getId(), parentPath);
                        addErrorMessageToExceptionData(bte, errorText, true);
                        // A failed unlock ends the import after the group was written. The group
                        // is then not in addedUserGroups, and its path is not added to the maps.
                        throw bte;
                    }
                    // Only reached when the create, the links and the unlock all succeeded.
                    addedUserGroups.add(userGroup);
                    // Registering the new path and id is what lets later children of this group
                    // resolve their parent at the parentId lookup above.
                    existingUserGroupIdToPathMap.put(newUserGroupId, xmlUserGroupPath);
                    existingUserGroupPathToIdMap.put(xmlUserGroupPath, newUserGroupId);
                }
                else
                {
                    // The invalid parent case builds its own exception, because there is no caught
                    // one to reuse. No lock was taken, so nothing needs unlocking.
                    log.error(String.format(
                                    "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: invalid mapping.",
                                    "User Groups", String.valueOf(uG.getId()), userGroup.getName()));
                    // add specific error to the error list.
                    String errorText = String
                            .format("Unable to create User Group [Id: %s; Name: %s] because the parent path does not exist [%s].",
                                    String.valueOf(uG.getId()), userGroup.getName(), parentPath);
                    BaseTeamsException bte = new BaseTeamsException(
                            "message.error.adminimport.user-group-parent-path-invalid", errorText);
                    addErrorMessageToExceptionData(bte, errorText, false);
                    throw bte;
                }

            }
            else
            {
                // userGroup is not a new user group  
                if (isOverwrite)
                {
                    // data from the input XML
                    TeamsNumberIdentifier xmlUserGroupId = userGroup.getId();
                    // Resolves to the same path as the clone. This path keys every lookup in the
                    // overwrite branch.
                    String xmlUserGroupPath = xmlUserGroupIdToPathMap.get(xmlUserGroupId);
                    // data from the existing system
                    TeamsNumberIdentifier existingUserGroupId = existingUserGroupPathToIdMap.get(xmlUserGroupIdToPathMap.get(xmlUserGroupId));
                    
                    // lock existing user group
                    try
                    {
                        // Here the group itself is locked, not its parent. A lock failure leaves
                        // nothing to unlock.
                        LockUserGroupTask lockUserGroupTask = new LockUserGroupTask(existingUserGroupId);
                        lockUserGroupTask.execute(request, session);
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String
                                .format("ERROR -> locking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "User Group", existingUserGroupId, userGroup.getName()) + bte.getMessage());
                        String errorText = String.format("Unable to lock User Group [Id: %s; Name: %s]", existingUserGroupId,
                                userGroup.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }
                    try
                    {
                    // Update existing group
                    try
                    {
                        // The stored id replaces the imported one, so the upsert targets the
                        // stored group. The null parent below goes with an update, since this task
                        // passes a parent only when creating.
                        userGroup.setId(existingUserGroupId);
                        // The clone has no preference template, so the stored one is copied in.
                        // Without this line, the group sent to the upsert would carry a null
                        // template id.
                        userGroup.setPreferenceTemplateId(existingUserGroupIdToUserGroupMap.get(existingUserGroupId).getPreferenceTemplateId());
                        UpsertUserGroupTask upsertUserGroupTask = new UpsertUserGroupTask(
                                null, userGroup);
                        upsertUserGroupTask.execute(request, session);
                        log.info(String
                                .format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                                        "User Groups", xmlUserGroupId, userGroup.getName()));
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String
                                .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "User Group", "", userGroup.getName()) + bte.getMessage());
                        String errorText = String.format(
                                "Error updating User Group [Name: %s, Path: %s]",
                                userGroup.getName(), userGroup.getPath());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }
                    
                    // Add new brandings
                    if(xmlUserGroupPathToBrandingIdMap.containsKey(xmlUserGroupPath))
                    {
                        // Handles branding for an update. If the mapped id equals the stored one,
                        // nothing is written. If the stored branding differs or is missing, the
                        // add task is called with the mapped id. If the import data has no
                        // branding but a stored one exists, the stored link is deleted in the else
                        // branch.
                        TeamsIdentifier mappedBrandingId = mapBrandings(userGroup, existingUserGroupId, xmlUserGroupPathToBrandingIdMap.get(xmlUserGroupPath),
                                AdminConfigurationsHelper.PROCESS_ACTION.UPDATE, xmlBrandingIdToNameMap, existingBrandingNameToIdMap);
                        if(existingUserGroupPathToBrandingIdMap.containsKey(xmlUserGroupPath))
                        {
                            if(!existingUserGroupPathToBrandingIdMap.get(xmlUserGroupPath).equals(mappedBrandingId))
                            {
                                try
                                {
                                    AddUserGroupBrandingTask addUserGroupBrandingTask = new AddUserGroupBrandingTask(
                                            existingUserGroupId, mappedBrandingId);
                                    addUserGroupBrandingTask.execute(request, session);
                                }
                                catch (BaseTeamsException bte)
                                {
                                    log.error(String
                                            .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                    "User Group", "", userGroup.getName()) + bte.getMessage());
                                    String errorText = String.format(
                                            "Error adding Brandings to User Group [Name: %s, Path: %s]",
                                            userGroup.getName(), userGroup.getPath());
                                    addErrorMessageToExceptionData(bte, errorText, true);
                                    throw bte;
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                AddUserGroupBrandingTask addUserGroupBrandingTask = new AddUserGroupBrandingTask(
                                        existingUserGroupId, mappedBrandingId);
                                addUserGroupBrandingTask.execute(request, session);
                            }
                            catch (BaseTeamsException bte)
                            {
                                log.error(String
                                        .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                "User Group", "", userGroup.getName()) + bte.getMessage());
                                String errorText = String.format(
                                        "Error adding Brandings to User Group [Name: %s, Path: %s]",
                                        userGroup.getName(), userGroup.getPath());
                                addErrorMessageToExceptionData(bte, errorText, true);
                                throw bte;
                            }
                        }
                    }
                    else
                    {
                        // remove exisiting branding
                        if(existingUserGroupPathToBrandingIdMap.containsKey(xmlUserGroupPath))
                        {
                            try
                            {
                                // The stored branding id is the one deleted, since the import data
                                // names none for this group.
                                DeleteUserGroupBrandingTask deleteUserGroupBrandingTask = new DeleteUserGroupBrandingTask(
                                        existingUserGroupId, existingUserGroupPathToBrandingIdMap.get(xmlUserGroupPath));
                                deleteUserGroupBrandingTask.execute(request, session);
                            }
                            catch (BaseTeamsException bte)
                            {
                                log.error(String
                                        .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                "User Group", "", userGroup.getName()) + bte.getMessage());
                                String errorText = String.format(
                                        "Error deleting Brandings from User Group [Name: %s, Path: %s]",
                                        userGroup.getName(), userGroup.getPath());
                                addErrorMessageToExceptionData(bte, errorText, true);
                                throw bte;
                            }
                        }
                    }
                    // Add new field restrictions and remove old ones
                    if(xmlUserGroupPathToFieldRestrictionIdsMap.containsKey(xmlUserGroupPath))
                    {
                        // Both sides have restrictions, so only the differences are written.
                        if(existingUserGroupPathToFieldRestrictionIdsMap.containsKey(xmlUserGroupPath))
                        {
                            Set<TeamsNumberIdentifier> oldFieldRestrictionIds = existingUserGroupPathToFieldRestrictionIdsMap.get(xmlUserGroupPath);
                            Set<TeamsNumberIdentifier> newFieldRestrictionIds = xmlUserGroupPathToFieldRestrictionIdsMap.get(xmlUserGroupPath);
                            // The copy keeps the full imported set, because the next line shrinks
                            // the original in place and the removal step needs all imported ids.
                            // Example: stored {1, 2, 3} and imported {2, 3, 4}. Id 4 is added;
                            // then stored minus the copy leaves {1}, which is removed; 2 and 3 are
                            // untouched.
                            Set<TeamsNumberIdentifier> newFieldRestrictionIdsCopy = new HashSet<TeamsNumberIdentifier>(
                                    newFieldRestrictionIds);
                            newFieldRestrictionIds.removeAll(oldFieldRestrictionIds);
                            // An empty difference means every imported restriction is already
                            // linked, so no add call is made.
                            if(!newFieldRestrictionIds.isEmpty())
                            {
                                try
                                {
                                    AddFieldRestrictionToUserGroupTask addFieldRestrictionToUserGroupTask = new AddFieldRestrictionToUserGroupTask(
                                            newFieldRestrictionIds, existingUserGroupId);
                                    addFieldRestrictionToUserGroupTask
                                            .execute(request, session);
                                }
                                catch (BaseTeamsException bte)
                                {
                                    log.error(String
                                            .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                    "User Group", "", userGroup.getName())
                                            + bte.getMessage());
                                    String errorText = String
                                            .format("Error adding Field Restrictions to User Group [Name: %s, Path: %s]",
                                                    userGroup.getName(), userGroup.getPath());
                                    addErrorMessageToExceptionData(bte, errorText,
                                            true);
                                    throw bte;
                                }
                            } 
                            // This also changes the stored set in place. What remains are the
                            // links the import data no longer has.
                            oldFieldRestrictionIds.removeAll(newFieldRestrictionIdsCopy);
                            // Each stale restriction is removed with its own call. A failure
                            // partway through leaves the ones before it removed.
                            for(TeamsNumberIdentifier oldFieldRestrictionId : oldFieldRestrictionIds)
                            {
                                try
                                {
                                    RemoveFieldRestrictionFromUserGroupTask removeFieldRestrictionFromUserGroupTask = new RemoveFieldRestrictionFromUserGroupTask(
                                            oldFieldRestrictionId, existingUserGroupId);
                                    removeFieldRestrictionFromUserGroupTask.execute(request, session);
                                }
                                catch (BaseTeamsException bte)
                                {
                                    log.error(String
                                            .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                    "User Group", "", userGroup.getName()) + bte.getMessage());
                                    String errorText = String.format(
                                            "Error removing Field Restrictions from User Group [Name: %s, Path: %s]",
                                            userGroup.getName(), userGroup.getPath());
                                    addErrorMessageToExceptionData(bte, errorText, true);
                                    throw bte;
                                }
                            }
                        }
                        else
                        {
                            // The stored side has no restrictions for this path, so the whole
                            // imported set is added in one call.
                            Set<TeamsNumberIdentifier> fieldRestrictionIds = xmlUserGroupPathToFieldRestrictionIdsMap.get(userGroup.getPath());
                            try
                            {
                                AddFieldRestrictionToUserGroupTask addFieldRestrictionToUserGroupTask = new AddFieldRestrictionToUserGroupTask(
                                        fieldRestrictionIds, existingUserGroupId);
                                addFieldRestrictionToUserGroupTask.execute(
                                        request, session);
                            }
                            catch (BaseTeamsException bte)
                            {
                                log.error(String
                                        .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                "User Group", "", userGroup.getName()) + bte.getMessage());
                                String errorText = String.format(
                                        "Error adding Field Restrictions to User Group [Name: %s, Path: %s]",
                                        userGroup.getName(), userGroup.getPath());
                                addErrorMessageToExceptionData(bte, errorText,
                                        true);
                                throw bte;
                            }
                        }
                        
                    }
                    else
                    {
                        // There are no imported restrictions but stored ones exist, so every
                        // stored link for this group is removed one by one.
                        if(existingUserGroupPathToFieldRestrictionIdsMap.containsKey(xmlUserGroupPath))
                        {
                            Set<TeamsNumberIdentifier> fieldRestrictionIds = existingUserGroupPathToFieldRestrictionIdsMap.get(xmlUserGroupPath);
                            for(TeamsNumberIdentifier fieldRestrictionId : fieldRestrictionIds)
                            {
                                try
                                {
                                    RemoveFieldRestrictionFromUserGroupTask removeFieldRestrictionFromUserGroupTask = new RemoveFieldRestrictionFromUserGroupTask(
                                            fieldRestrictionId, existingUserGroupId);
                                    removeFieldRestrictionFromUserGroupTask.execute(request, session);
                                }
                                catch (BaseTeamsException bte)
                                {
                                    log.error(String
                                            .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                    "User Group", "", userGroup.getName()) + bte.getMessage());
                                    String errorText = String.format(
                                            "Error removing Field Restrictions from User Group [Name: %s, Path: %s]",
                                            userGroup.getName(), userGroup.getPath());
                                    addErrorMessageToExceptionData(bte, errorText, true);
                                    throw bte;
                                }
                            }
                        }
                    }
                    
                    }
                    catch (BaseTeamsException bte)
                    {
                        // Same as in the create branch: the group this branch locked is unlocked
                        // before the exception goes on.
                        unlockAfterFailure(existingUserGroupId, request, session);
                        throw bte;
                    }
                    // unlock existing user group
                    try
                    {
                        // userGroup.getId() is the stored id set before the upsert, the same id
                        // that was locked.
                        UnLockUserGroupTask unLockUserGroupTask = new UnLockUserGroupTask(
                                userGroup.getId(), Boolean.FALSE);
                        unLockUserGroupTask.execute(request, session);
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String
                                .format("ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "User Group", userGroup.getId().toString(), userGroup.getName()) + bte.getMessage());
                        String errorText = String
                                .format("Unable to unlock User Group [Id: %s; Name: %s]", existingUserGroupId,
                                        userGroup.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }

                    // Added only after a successful unlock.
                    updatedUserGroups.add(userGroup);
                }
                else
                {
                    // Without overwrite, an existing group is left as stored, including its
                    // branding and restriction links, and it does not appear in the returned list.
                    log.info(String
                            .format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.",
                                    "User Groups", userGroup.getId().toString(), userGroup.getName()));
                }
            }
        }

        // Build return list with user groups that were added and updated.
        finalList.addAll(addedUserGroups);
        // The list is also returned, though executeTask reads finalUserGroupList directly.
        finalList.addAll(updatedUserGroups);
        // return the list of newly created and updated UserGroup, if any
        return finalList;
    }

    /**
     * Unlocks a user group after a failed step. An unlock error is only logged so that the
     * original error is the one rethrown.
     */
    private void unlockAfterFailure(TeamsNumberIdentifier userGroupId, TaskRequest request,
            SecuritySession session)
    {
        // Called only from the catch blocks that follow a successful lock, so the id is always one
        // this task locked.
        try
        {
            UnLockUserGroupTask unLockUserGroupTask = new UnLockUserGroupTask(
                    userGroupId, Boolean.FALSE);
            unLockUserGroupTask.execute(request, session);
        }
        catch (BaseTeamsException unlockBte)
        {
            log.error(String.format(
                    "ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s]. ",
                    "User Group", userGroupId) + unlockBte.getMessage());
        }
    }

    /**
     * Clones a UserGroup. A new UserGroup is built from the UserGroup in the
     * XML with fresh identifier objects; the preference template id is not
     * copied.
     * @param uG user group to clone.
     * @return the cloned user group.
     */
    private UserGroup cloneUserGroup(UserGroup uG)
    {
        // The parent id is rebuilt from its number, and a null parent stays null. Because the
        // clone gets new identifier objects, setting its id leaves the imported group's id
        // unchanged.
        UserGroup userGroup  = new UserGroup(uG.getName(), uG.getDescription(), 
                (uG.getParentId() != null?        
                new TeamsNumberIdentifier(uG.getParentId().getTeamsNumberId()):
                null));
        userGroup.setCreateDate(uG.getCreateDate());
        // The user identifiers are rebuilt from their string form, and null stays null.
        userGroup.setCreatedBy(uG.getCreatedBy() != null?        
                new UserIdentifier(uG.getCreatedBy().asString()):
                null);
        userGroup.setHasPermissionOnSecPolicy(uG.hasPermissionOnSecPolicy());
        userGroup.setId(uG.getId() != null?        
                new TeamsNumberIdentifier(uG.getId().getTeamsNumberId()):
                null);
        userGroup.setLastUpdateDate(uG.getLastUpdateDate());
        userGroup.setLastUpdatedBy(uG.getLastUpdatedBy() != null?        
                new UserIdentifier(uG.getLastUpdatedBy().asString()):
                null);
        userGroup.setOtdsGroupMapping(uG.getOtdsGroupMapping());
        userGroup.setOwnershipType(uG.getOwnershipType());
        userGroup.setParent(uG.isParent());
        userGroup.setPath(uG.getPath());
        // Always null here. The update branch fills in the stored template, and the create branch
        // sends none.
        userGroup.setPreferenceTemplateId(null);
        return userGroup;
    }
    
    /**
     * Runs before any group is written. Each imported restriction is matched first by id, then by
     * name. An unknown id with an unused name is created, and an unknown id with a used name stops
     * the import. A known id is updated only when overwrite is on and no other stored restriction
     * already has the imported name.
     */
    private void processFieldRestrictions(
            List<FieldRestriction> fieldRestrictions, SecuritySession session, TaskRequest request) throws BaseTeamsException
    {
        List<FieldRestriction> existingFieldRestrictions = null;
        List<TeamsNumberIdentifier> existingFieldRestrictionIds = new ArrayList<TeamsNumberIdentifier>();
        // Read once before the loop. Restrictions created in the loop are not added, so the checks
        // only see what was stored before it.
        List<String> existingFieldRestrictionNames = new ArrayList<String>();
        Map<TeamsNumberIdentifier, String> existingFieldRestrictionIdToNameMap = new HashMap<TeamsNumberIdentifier, String>();
        // Get all existing FieldRestriction objects
        try
        {
            GetAllFieldRestrictionTask getAllFieldRestrictionTask = new GetAllFieldRestrictionTask();
            TaskResult<List<FieldRestriction>> result = getAllFieldRestrictionTask.execute(request, session);
            existingFieldRestrictions = result.getResultObject();
            for(FieldRestriction existingFieldRestriction : existingFieldRestrictions)
            {
                existingFieldRestrictionIds.add(existingFieldRestriction.getId());
                existingFieldRestrictionNames.add(existingFieldRestriction.getName());
                existingFieldRestrictionIdToNameMap.put(existingFieldRestriction.getId(),  existingFieldRestriction.getName());
            }
        }
        catch (BaseTeamsException bte)
        {
            log.error(String.format(
                    "ERROR -> Import Configuration -> Get all %s. ",
                    "Field Restrictions") + bte.getMessage());
            String errorText = "Error retrieving existing Field Restrictions";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }
        
        for(FieldRestriction fieldRestriction : fieldRestrictions)
        {
            // Stored ids decide between create and update. Names are checked only to keep them
            // unique.
            if (!AdminImportUtils.isDuplicateTeamsNumberId(fieldRestriction.getId(), existingFieldRestrictionIds))
            {
                if (!AdminImportUtils.isDuplicateName(fieldRestriction.getName(), existingFieldRestrictionNames))
                {
                    try
                    {
                        CreateNewRestirctionTask createNewRestirctionTask = new CreateNewRestirctionTask(fieldRestriction);
                        createNewRestirctionTask.execute(request, session);
                        log.info(String.format(
                                "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                                "Field Restrictions", fieldRestriction.getId().toString(), fieldRestriction.getName()));
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String.format(
                                        "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "Field Restriction", fieldRestriction.getId().toString(),
                                        fieldRestriction.getName()) + bte.getMessage());
                        String errorText = String.format(
                                "Error creating Field Restriction [Id: %s; Name: %s]", fieldRestriction.getId().toString(),
                                fieldRestriction.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }
                }
                else
                {
                    log.error(String
                            .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.",
                                    "Field Restriction", fieldRestriction.getId().toString(),
                                    fieldRestriction.getName()));
                    // add specific error to the error list.
                    String errorText = String
                            .format("Unable to create Field Restriction [Id: %s; Name: %s] due to a name conflict. Field Restriction names must be unique",
                                    fieldRestriction.getId().toString(), fieldRestriction.getName());
                    BaseTeamsException bte = new BaseTeamsException(
                            "message.error.adminimport.name-conflict", errorText);
                    addErrorMessageToExceptionData(bte, errorText, false);
                    throw bte;
                }
            }
            else
            {
                if (isOverwrite)
                {
                    // Example: stored id 7 is named "Salary" and id 8 is named "Bonus". Imported
                    // id 7 named "Bonus" is a conflict when isDuplicateName finds "Bonus" among
                    // the stored names. Imported id 7 named "SALARY" matches its own stored name
                    // ignoring case and is updated.
                    if (!fieldRestriction.getName().equalsIgnoreCase(existingFieldRestrictionIdToNameMap.get(fieldRestriction.getId()))
                            && AdminImportUtils.isDuplicateName(fieldRestriction.getName(),
                                    existingFieldRestrictionNames))
                    {
                        log.error(String
                                .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.",
                                        "Field Restriction", fieldRestriction.getId().toString(),
                                        fieldRestriction.getName()));
                        // add specific error to the error list.
                        String errorText = String
                                .format("Unable to create Field Restriction [Id: %s; Name: %s] due to a name conflict. Field Restriction names must be unique",
                                        fieldRestriction.getId().toString(),
                                        fieldRestriction.getName());
                        BaseTeamsException bte = new BaseTeamsException(
                                "message.error.adminimport.name-conflict", errorText);
                        addErrorMessageToExceptionData(bte, errorText, false);
                        throw bte;
                    }
                    try
                    {
                        // The imported restriction object goes to the update task as it is,
                        // carrying the imported id, which here equals a stored id.
                        UpdateFieldRestrictionTask updateFieldRestrictionTask = new UpdateFieldRestrictionTask(
                                fieldRestriction);
                        updateFieldRestrictionTask.execute(request, session);
                        log.info(String.format(
                                "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                                "Field Restrictions", fieldRestriction.getId().toString(),
                                fieldRestriction.getName()));
                    }
                    catch (BaseTeamsException bte)
                    {
                        log.error(String
                                .format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                        "Field Restriction", fieldRestriction.getId().toString(),
                                        fieldRestriction.getName()) + bte.getMessage());
                        String errorText = String.format(
                                "Error updating Field Restriction [Id: %s; Name: %s]", fieldRestriction.getId().toString(),
                                fieldRestriction.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }
                }
                else
                {
                    // Without overwrite, a known restriction is left as stored.
                    log.info(String.format(
                            "Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.",
                            "Field Restrictions", fieldRestriction.getId().toString(), fieldRestriction.getName()));
                }
            }
        }
    }
    
    /**
     * Turns an imported branding id into a stored branding id by way of the branding name. The
     * import map gives the name, then the case-insensitive stored map gives the id. Example:
     * imported id B1 named "Gold" and a stored branding "gold" with id S9 return S9. The group and
     * the action only shape the error text.
     */
    private TeamsIdentifier mapBrandings(UserGroup userGroup, TeamsNumberIdentifier userGroupId, TeamsIdentifier xmlBrandingId, AdminConfigurationsHelper.PROCESS_ACTION action, 
            Map<TeamsIdentifier, String> xmlBrandingIdToNameMap, Map<String, TeamsIdentifier> existingBrandingNameToIdMap)
        throws BaseTeamsException
    {
        String xmlBrandingName = xmlBrandingIdToNameMap.get(xmlBrandingId);
        // A null name means the imported id has no entry in the import map. It is reported the
        // same way as a name with no stored branding.
        if (xmlBrandingName != null && existingBrandingNameToIdMap.containsKey(xmlBrandingName))
        {
            return existingBrandingNameToIdMap.get(xmlBrandingName);
        }
        else
        {
            log.error(String.format(
                    "ERROR -> Import Configuration -> [Type: %s] -> unknown branding [Branding Id: %s; Name: %s].",
                    "User Group", xmlBrandingId.toString(), xmlBrandingName));
            // CREATE gives the verb "create" in the message; any other action gives "update".
            String actionType = action.equals(AdminConfigurationsHelper.PROCESS_ACTION.CREATE) ? "create" : "update"; 
            // add specific error to the error list.
            String errorText = String.format("Unable to " + actionType
                    + " User Group [Id: %s; Path: %s] due to an unknown Branding [Id: %s; Name: %s]",
                    userGroupId.toString(), userGroup.getPath(), xmlBrandingId.toString(), xmlBrandingName);
            // Built here rather than caught. The caller's enclosing block then unlocks the locked
            // group before rethrowing.
            BaseTeamsException bte = new BaseTeamsException("message.error.branding.does.not.exist", errorText);
            addErrorMessageToExceptionData(bte, errorText, false);
            throw bte;
        }
    }  
}
