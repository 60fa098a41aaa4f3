/*
 * Finds the brandings that apply to the logged-in user through the user's groups. executeTask
 * loads the user's "PUBLIC" groups and a child-to-parent map of all groups, then hands both to
 * getGroupIdsForBranding. That method climbs the group hierarchy level by level and collects each
 * group that has a branding link. It stops climbing on any branch where a branded group was found.
 * A single storage query then turns the collected group ids into Branding objects.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.security.services.UserGroupServices;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveBrandConfsOnCurrentSessionTask extends TeamsTask<List<Branding>> {

    private static final Log log = LogFactory.getLog(RetrieveBrandConfsOnCurrentSessionTask.class);

    public RetrieveBrandConfsOnCurrentSessionTask() {
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<List<Branding>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<List<Branding>> taskResult = new TaskResult<List<Branding>>();
        UserIdentifier userId = session.getUserId();
        // Only groups returned for this ownership type are starting points for the search; their
        // ancestors come from the full group list read below.
        String ownershipType = "PUBLIC";

        UserGroup[]  usrGroups = UserStorageManager.getInstance().retrieveUsersUserGroups(userId, request.getStorageContext(), session, ownershipType);

        List<Long> userGroupIds = new ArrayList<Long>();
        // Stays null unless a branded group is found, so the task result is null, not an empty
        // list, when the user has no groups or no group in any chain has a branding.
        List<Branding> brandings = null;

        // Every group is read so that parent links can be followed. Root groups map to null, so a
        // later get returns null both for a root and for an id missing from the map, and either
        // case ends that branch of the climb.
        UserGroup[] allGroups = UserGroupServices.getInstance().retrieveAllUserGroups(session);
        Map<Long,Long> groupToParentIdMap = new HashMap<Long, Long>();
        for (UserGroup allgroup : allGroups) {

            if (allgroup.getParentId() == null) {
                groupToParentIdMap.put(allgroup.getId().asLong(), null);
            } else {
                groupToParentIdMap.put(allgroup.getId().asLong(), allgroup.getParentId().asLong());
            }
        }

        List<Long> groupIdsForBranding = new ArrayList<Long>();

        if (usrGroups != null && usrGroups.length > 0) {

            log.debug("Retrieving brandings from current session " + session.getId() + " with user Id " + userId + " having " + usrGroups.length + " no of user groups...");

            for (UserGroup usrGroup : usrGroups) {
                userGroupIds.add(usrGroup.getId().asLong());
            }

            // userGroupIds is changed by the search, because ids of branded groups are removed
            // from it as they are found.
            groupIdsForBranding = getGroupIdsForBranding(userGroupIds, groupIdsForBranding, groupToParentIdMap, request);

            if (groupIdsForBranding.size() > 0) {
                // One storage call fetches the brandings for all collected group ids at once.
                brandings = BrandConfigurationStorageManager.getInstance().retrieveBrandingsForUserGroups(groupIdsForBranding, request.getStorageContext());
            }

        } else {
            log.debug(" No user groups (for brandings) found for current session " + session.getId() + " with user Id " + userId);
        }

        taskResult.setResultObject(brandings);
        return taskResult;
    }

    /**
     * Collects the ids of the given groups that have a branding; for groups
     * without one, the search continues with their parent groups.
     */
    public List<Long> getGroupIdsForBranding(List<Long> userGroupIds, List<Long> groupIdsForBranding, Map<Long,Long> groupToParentIdMap, TaskRequest request) throws BaseTeamsException {

        // The branding links for the whole current level are read in one call rather than one call
        // per group.
        List<UserGroupBranding> userGroupBrandings = BrandConfigurationStorageManager.getInstance().retrieveUserGroupBrandingsForGroupIds(userGroupIds, request.getStorageContext());

        for (UserGroupBranding userGroupBranding : userGroupBrandings) {
            // A group with a link moves from the pending list to the result, so only unbranded
            // groups go on to have their parents searched.
            if (userGroupIds.contains(userGroupBranding.getUserGroupId())) {
                userGroupIds.remove(userGroupBranding.getUserGroupId());
                groupIdsForBranding.add(userGroupBranding.getUserGroupId());
            }
        }

        List<Long> parentGroupIds = new ArrayList<Long>();

        for (Long userGroupId : userGroupIds) {
            // A parent shared by several unbranded groups is queued once; for example, groups 7
            // and 8 that both sit under 3 give [3].
            if (groupToParentIdMap.get(userGroupId) != null && !parentGroupIds.contains(groupToParentIdMap.get(userGroupId))) {
                parentGroupIds.add(groupToParentIdMap.get(userGroupId));
            }
        }

        if (parentGroupIds.size() > 0) {
            // The recursive call adds to the same result list, so its return value is not needed.
            // Example: user groups [5, 7], where 5 is branded and 7 sits under a branded group 3.
            // The first level adds 5 and queues 3, and the second level adds 3, giving [5, 3].
            getGroupIdsForBranding( parentGroupIds,groupIdsForBranding, groupToParentIdMap, request);
        }
        // Returns the list the caller passed in, now holding the branded group ids in the order
        // they were found.
        return groupIdsForBranding;
    }
}
