package com.eldanex.server.workflow.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.task.AssignSecurityPoliciesToAssetsTask;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.asset.security.task.UnassignSecurityPoliciesFromAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class assigns the member variable _idsOfPoliciesToAssign to the defined
 * project assets.
 *
 */
public class AssignSecurityPoliciesToProjectsTask extends WorkflowTask{

    private static Log log = LogFactory.getLog(AssignSecurityPoliciesToProjectsTask.class);


    /** The id/s of the projects the security policy/ies are to be assigned to */
    private TeamsIdentifier[] _projectIds = null;

    /** Security policy ids to be assigned to the assets */
    private TeamsNumberIdentifier[] _idsOfPoliciesToAssign;

    /**
     * If TRUE, causes all current security policies to be replaced by
     * _idsOfPoliciesToAssign. If False, the current security policy list will be
     * added to.
     */
    private boolean _replaceAllExistingPolicyAssignments;

    /**
     * Both arrays are stored as given, without a copy.
     */
    public AssignSecurityPoliciesToProjectsTask(TeamsIdentifier[] projectIds,
            TeamsNumberIdentifier[] idsOfPoliciesToAssign,
            boolean replaceAllExistingPolicyAssignments) {

        _projectIds = projectIds;
        _idsOfPoliciesToAssign = idsOfPoliciesToAssign;
        _replaceAllExistingPolicyAssignments = replaceAllExistingPolicyAssignments;
    }

    /**
     * Retrieves and modifies existing security policies for the assets
     *
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>executeTask()");
        TaskResult result = null;

        // A null project list is a no-op and returns an empty TaskResult.
        if (_projectIds != null) {

            // Change the ids so they will work with the AssignSecurityPoliciesToAssetsTask
            AssetIdentifier[] projectAssetIds = new AssetIdentifier[_projectIds.length];
            // Project ids are converted to asset ids by their string form, because the asset
            // security tasks only accept AssetIdentifier.
            for (int i = 0; i < _projectIds.length; i++) {
                projectAssetIds[i] = new AssetIdentifier(_projectIds[i].asString());
            }


            // When there are policies to assign, the replace flag is handed to the asset task to
            // carry out. Only an empty or null policy list takes the manual path below.
            if ((_idsOfPoliciesToAssign != null) && (_idsOfPoliciesToAssign.length > 0)) {

                // Add the policies for the assets
                AssignSecurityPoliciesToAssetsTask task = new AssignSecurityPoliciesToAssetsTask(projectAssetIds,
                        _idsOfPoliciesToAssign, _replaceAllExistingPolicyAssignments);
                result = task.execute(request, session);
            }
            else {

                // Replace with an empty list means every policy currently on the projects has to
                // be removed.
                if (_replaceAllExistingPolicyAssignments) {

                    // Need to replace all the existing policy assignments.
                    // Get the policies currently assigned to the assets and then unassign them.
                    RetrieveSecurityPoliciesForAssetsTask retrieveSecurityPolicyTask = new RetrieveSecurityPoliciesForAssetsTask(projectAssetIds);
                    result = retrieveSecurityPolicyTask.execute(request, session);
                    AssetIdMap assetIdMap = (AssetIdMap)result.getResultObject();

                    Collection policyGroups = assetIdMap.getAssociatedObjects();
                    // A set is used so a policy shared by several projects is unassigned only
                    // once.
                    HashSet setOfAllPolicies = new HashSet(assetIdMap.size());
                    for (Iterator iterator = policyGroups.iterator(); iterator.hasNext();) {
                        // Each value in the map is an array holding the policies of one asset.
                        SecurityPolicy[] policies = (SecurityPolicy[]) iterator.next();
                        for (int i = 0; i < policies.length; i++) {
                            setOfAllPolicies.add(policies[i].getId());
                        }
                    }
                    TeamsNumberIdentifier[] policyIds = new TeamsNumberIdentifier[setOfAllPolicies.size()];
                    setOfAllPolicies.toArray(policyIds);


                    // Unassign the existing policies
                    UnassignSecurityPoliciesFromAssetsTask unassignSecurityPolicyTask = new UnassignSecurityPoliciesFromAssetsTask(projectAssetIds, policyIds, false);
                    // The retrieve result is overwritten here, so the caller only sees the result
                    // of the unassign.
                    result = unassignSecurityPolicyTask.execute(request, session);
                }
                else {

                    // Nothing to add or remove so simply return an empty result
                    result = new TaskResult();
                }
            }
        }
        else {

            result = new TaskResult(); // nothing to do
        }

        log.debug("<<executeTask()");
        return result;
    }


}
