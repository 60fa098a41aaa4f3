package com.eldanex.server.security.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPermissionsSummary;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.PermissionsStorageManager;
import com.eldanex.server.security.entity.SecurityPolicyEntity;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RetrieveSecurityPermissionsSummaryTask.
 */
public class RetrieveSecurityPermissionsSummaryTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSecurityPermissionsSummaryTask.class);

    UserIdentifier userId;
    AssetIdentifier assetId;

    /**
     * Constructor.
     *
     * @param userId the User Id
     * @param assetId the Asset Id
     */
    public RetrieveSecurityPermissionsSummaryTask(UserIdentifier userId, AssetIdentifier assetId)
    {
        this.userId = userId;
        this.assetId = assetId;
    }

    /**
     * Execute this task.  If the user is a system administrator, or the asset is a private container,
     * all security permissions are granted, both overall and for every security policy the asset
     * belongs to.  This summary is constructed programmatically; otherwise the summary is read from
     * storage.  The public, normal security policies of the summary are then attached to it.
     *
     * @param request the task request
     * @param teamsSecuritySession the security session
     * @throws com.eldanex.common.exception.BaseTeamsException
     * @return a result
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
                                     SecuritySession teamsSecuritySession)
            throws BaseTeamsException
    {
        log.debug(">>>RetrieveSecurityPermissionsSummaryTask");
        assertParameterNotNull("User Id", userId);
        assertParameterNotNull("Asset Id", assetId);
        SecurityPermissionsSummary permissionSummary = null;

        // System administrators and private containers both get the same all-permissions summary,
        // built without reading stored permissions for this user and asset.
        if (userIsSysAdmin(userId, request, teamsSecuritySession))
        {
            permissionSummary = constructSysAdminSummary(userId, assetId, request, teamsSecuritySession);
        }
        else if(AssetEntityUtil.isPrivateContainer(assetId, teamsSecuritySession, request.getStorageContext()))
        {
            permissionSummary = constructSysAdminSummary(userId, assetId, request, teamsSecuritySession);
        }
        else
        {
            permissionSummary = PermissionsStorageManager.getInstance().retrieveSecurityPermissionsSummary(
                    userId,
                    assetId,
                    request.getStorageContext(),
                    teamsSecuritySession);
        }
        // We have our summary, but we need to populate the policies
        // for each of the policies associated with the summary
        TeamsNumberIdentifier[] policyIds = permissionSummary.getSummarySecurityPolicyIds();
        // A summary with no policy ids keeps whatever policies it already holds; no policy lookup
        // is made.
        if(policyIds != null)
        {
            // Only policies that are both public and in normal status are attached, so the
            // attached array can be shorter than the id array.
            String[] ownerships = {"PUBLIC"};
            String[] statuses = {"NORMAL"};

            // Get the array of policies
            SecurityPolicy[] policyArray = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicies(
                    policyIds,
                    ownerships,
                    statuses,
                    request.getStorageContext(),
                    teamsSecuritySession
            );

            // The summary's policies are replaced by the filtered array, while its policy ids stay
            // as they were.
            permissionSummary.setSecurityPolicies(policyArray);
        }

        TaskResult taskResult = new TaskResult();
        // Zero is the success code returned by every task here.
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(permissionSummary);
        log.debug("<<<RetrieveSecurityPermissionsSummaryTask");
        return taskResult;
    }

    private boolean userIsSysAdmin(UserIdentifier userId, TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        boolean rc = false;

        UserIdentifier[] userIdArray = {userId};
        TeamsUser[] teamsUserArray = UserStorageManager.getInstance().retrieveTeamsUsers(userIdArray,
                                                                                              request.getStorageContext(),
                                                                                              teamsSecuritySession);
        // An unknown user fails the parameter check, so the first element is read only when at
        // least one user was returned.
        if (teamsUserArray==null || teamsUserArray.length==0)
        {
            assertParameter("userId", false, "UserId parameter is invalid.");
        }
        // Only the first returned user is consulted; the lookup is made with a single id.
        rc = TeamsUser.isSystemAdministrator(teamsUserArray[0].getRoleId());

        return rc;
    }

    private SecurityPermissionsSummary constructSysAdminSummary(UserIdentifier userId,
                                                                AssetIdentifier assetId,
                                                                TaskRequest request,
                                                                SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>ConstructSysAdminSummary");
        SecurityPermissions summaryPermissions = new SecurityPermissions();
        // Keyed by security policy id, so an asset listed twice under the same policy yields one
        // entry, the later one.
        Map securityPolicySummaryPermissions = new HashMap<TeamsNumberIdentifier, SecurityPermissions>();

        // System Administrator starts off with all permissions
        summaryPermissions.setAllPermissions(true);

        // And they get all permissions for every security policy the asset belongs to
        TeamsIdentifier[] entityIds = {assetId};
        // Get the set of all security policies that this asset belongs to.
        TeamsIdMap map = SecurityPolicyEntityStorageManager.getInstance().retrieveAssignedPoliciesForEntities(
                entityIds,
                teamsSecuritySession,
                request.getStorageContext());
        // Get the list of security policy entities for this asset
        List securityPolicyEntityList = (List) map.getAssociatedObjectForTeamsId(assetId);
        // Loop through all of them and add them to the result map
        if(securityPolicyEntityList != null)
        {
            for (int i = 0; i < securityPolicyEntityList.size(); i++)
            {
                SecurityPolicyEntity entity = (SecurityPolicyEntity) securityPolicyEntityList.get(i);
                TeamsNumberIdentifier securityPolicyId = entity.getSecurityPolicy().getId();
                if(log.isDebugEnabled())
                {
                    log.debug("Asset belongs to Security Policy [" + securityPolicyId + "].");
                }

                // SysAdmin has all the permission for every security policy
                SecurityPermissions policySecurityPermissions = new SecurityPermissions();
                // The id is set on each entry as well as used as the map key, so the entry still
                // identifies its policy when read on its own.
                policySecurityPermissions.setSecurityPolicyId(securityPolicyId);
                policySecurityPermissions.setAllPermissions(true);

                // Now add the policy permissions onto the map
                securityPolicySummaryPermissions.put(securityPolicyId, policySecurityPermissions);
            }
        }
        log.debug("<<<ConstructSysAdminSummary");
        return new SecurityPermissionsSummary(
                userId,
                assetId,
                summaryPermissions,
                securityPolicySummaryPermissions
                );
    }
}
