/*
 * Reports, for each requested security policy, whether one permission is held, as a map from
 * policy id to Boolean. Validation requires a non-null, non-empty id list and a permission name
 * found in SecurityPermissions.getPermissionNameList(). executeTask asks permission storage for
 * the map, then adds FALSE for each requested id that storage left out, so every requested id has
 * an entry.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.PermissionsStorageManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrievePermissionStatusMapByUserTask extends SecurityTask{
    private static final Log log = LogFactory.getLog(RetrievePermissionStatusMapByUserTask.class);

    /**
     * Ids of the policies to check; package-private and set only by the constructor.
     */
    List<TeamsNumberIdentifier> secPolicyIdList;
    /**
     * Name of the permission to test; it must appear in
     * SecurityPermissions.getPermissionNameList().
     */
    String POLICY_PERM;

    public RetrievePermissionStatusMapByUserTask(List<TeamsNumberIdentifier> secPolicyIdList,String POLICY_PERM) {
        this.secPolicyIdList = secPolicyIdList;
        this.POLICY_PERM = POLICY_PERM;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrievePermissionStatusMapByUserTask");

        Map<TeamsNumberIdentifier,Boolean> permissionStatusMapByUser = PermissionsStorageManager.getInstance().retrievePermissionStatusMapByUser(secPolicyIdList,POLICY_PERM,request.getStorageContext(),session);
        // For ids [7, 9] and a storage map {7=true}, the loop adds 9=false and gives {7=true,
        // 9=false}. Entries already present keep their values. The map is changed in place, so the
        // one storage returns must be mutable.
        for(TeamsNumberIdentifier secPolicyId : secPolicyIdList)
        {
            if(!permissionStatusMapByUser.containsKey(secPolicyId))
            {
               permissionStatusMapByUser.put(secPolicyId,Boolean.FALSE);
            }

        }
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        // The map is stored on the result details object.
        taskResult.getResultDetails().setResultObject(permissionStatusMapByUser);

        log.debug("<<<RetrievePermissionStatusMapByUserTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        assertParameterNotNull("Security Policy Ids",secPolicyIdList);
        assertParameterNotNull("Policy Permission",POLICY_PERM);
        // The permission is checked before the list's emptiness, so an empty list paired with an
        // unknown permission reports the permission error.
        if(!SecurityPermissions.getPermissionNameList().contains(POLICY_PERM))
        {
           throw new BaseTeamsException("message.error.security.invalid.permission.requested","Invalid Security Pemission is provided");
        }
        if(secPolicyIdList.isEmpty())
        {
           throw new BaseTeamsException("message.error.security.policy.invalid.requested","Invalid Security Policy List is provided");
        }
    }
}
