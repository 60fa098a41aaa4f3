/*
 * Collects the user group branding entries for either every user group or only the session user's
 * groups, as chosen by the constructor flag. The all-groups path asks SecurityStorageManager for
 * groups of PUBLIC and SYSTEM ownership. The other path asks UserStorageManager for the session
 * user's groups, passing only "PUBLIC". The group ids are gathered into a list of longs and looked
 * up in one call to BrandConfigurationStorageManager, and that list becomes the task's result
 * object. If the group lookup returns null, no branding lookup happens and the result object is
 * null rather than an empty list.
 */
package com.eldanex.server.branding.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.user.entity.UserStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupBrandingsOnCurrentSessionTask extends
        TeamsTask<List<UserGroupBranding>>
{
    /**
     * Used only for debug messages that report the session, the user and the group count.
     */
    private static final Log log  = LogFactory
            .getLog(RetrieveUserGroupBrandingsOnCurrentSessionTask.class);
    /**
     * True reads brandings for all PUBLIC and SYSTEM groups. The no-argument constructor sets it
     * to false, which limits the result to the session user's groups.
     */
    private boolean          _selectAllUserGroups;

    public RetrieveUserGroupBrandingsOnCurrentSessionTask (
            boolean selectAllUserGroups)
    {
        _selectAllUserGroups = selectAllUserGroups;
    }

    /**
     * Constructor
     */
    public RetrieveUserGroupBrandingsOnCurrentSessionTask ()
    {
        this(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult<List<UserGroupBranding>> executeTask (
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        TaskResult<List<UserGroupBranding>> taskResult = new TaskResult<List<UserGroupBranding>>();
        UserGroup[] usrGroups = null;
        List<Long> userGroupIds = new ArrayList<Long>();
        List<UserGroupBranding> branding = null;
        // Ownership types passed to retrieveAllUserGroups only on the all-groups path.
        String[] allOwnershipTypes =
        { "PUBLIC",
                "SYSTEM" };

        if (_selectAllUserGroups)
        {
            usrGroups = SecurityStorageManager.getInstance()
                    .retrieveAllUserGroups(allOwnershipTypes,
                            request.getStorageContext(), session);
        }
        else
        {
            usrGroups = UserStorageManager
                    .getInstance()
                    .retrieveUsersUserGroups(session.getUserId(),
                            request.getStorageContext(), session,
                            "PUBLIC");
        }

        // Only null skips the branding lookup; an empty array still reaches
        // retrieveUserGroupBrandingsForGroupIds with an empty id list.
        if (usrGroups != null)
        {
            if (_selectAllUserGroups)
            {
                log.debug("Retrieving user group brandings from current session "
                        + session.getId()
                        + " for all "
                        + usrGroups.length
                        + " user groups...");
            }
            else
            {
                log.debug("Retrieving user group brandings from current session "
                        + session.getId()
                        + " with user Id "
                        + session.getUserId()
                        + " having "
                        + usrGroups.length
                        + " of user groups...");
            }
            for (UserGroup usrGroup : usrGroups)
            {
                // Each group must carry a non-null id, converted to a long for the batch lookup.
                userGroupIds.add(usrGroup.getId().asLong());
            }
            branding = BrandConfigurationStorageManager.getInstance()
                    .retrieveUserGroupBrandingsForGroupIds(userGroupIds,
                            request.getStorageContext());
        }
        else
        {
            // Only a debug message is written here; branding stays null.
            if (_selectAllUserGroups)
            {
                log.debug("No user group brandings found for current session "
                        + session.getId());
            }
            else
            {
                log.debug("No user group brandings found for current session "
                        + session.getId() + " with user Id "
                        + session.getUserId());
            }
        }
        // The result object may be null when no groups were returned, so callers must handle a
        // null list.
        taskResult.setResultObject(branding);
        return taskResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters (TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    }
}
