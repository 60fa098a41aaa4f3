package com.eldanex.server.asset.security.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecurityPolicyIdMap;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.security.util.ModifyAssetSecurityPolicyEventUtil;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.AssetSecurityLogMessage;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;
import com.eldanex.server.security.task.RetrieveMemberEditableSecurityPoliciesTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>UnassignSecurityPoliciesFromAssetsTask
 *
 * <p>Unassign security policies from one or more assets.
 * 
 * <p>If one of the following conditions occurs, an "all-or-none"
 * transactional exception will be thrown.
 * <ul>
 * <li>one or more of the assets is not locked by the requesting user
 * <li>the user does not possess membership edit permission for the assets
 * or for the policies specified for unassignment
 * <li>if this task is configured to check for at least one assigned policy:
 *     at least one of the unassignment requests will cause an asset to lose
 *     all its policies.
 * </ul>
 */
public final class UnassignSecurityPoliciesFromAssetsTask
    extends AssetTask
{
    
    //==========================================================
    // Static Fields
    //==========================================================
    private static final Log log = LogFactory.getLog(UnassignSecurityPoliciesFromAssetsTask.class);

    
    //==========================================================
    // Instance Fields
    //==========================================================
    private TeamsNumberIdentifier[] _idsOfPoliciesToUnassign;
    private boolean _validateAtLeastOnePolicyAssigned = true;
    
    //==========================================================
    // Constructors
    //==========================================================
    public UnassignSecurityPoliciesFromAssetsTask(AssetIdentifier assetId,
                                                  TeamsNumberIdentifier[] policyIds)
    {
        super(assetId);
        this.setIdsOfPoliciesToUnassign(policyIds);
    }

    
    public UnassignSecurityPoliciesFromAssetsTask(AssetIdentifier[] assetIds,
                                                  TeamsNumberIdentifier[] policyIds)
    {
        super(assetIds);
        this.setIdsOfPoliciesToUnassign(policyIds);        
    }

    public UnassignSecurityPoliciesFromAssetsTask(AssetEntity[] assets,
    TeamsNumberIdentifier[] policyIds)
    {
        super(assets);
        this.setIdsOfPoliciesToUnassign(policyIds);        
    }

    public UnassignSecurityPoliciesFromAssetsTask(AssetIdentifier[] assetIds,
            TeamsNumberIdentifier[] policyIds, boolean validateAtLeastOnePolicyAssigned) {
        super(assetIds);
        this.setIdsOfPoliciesToUnassign(policyIds);  
        this._validateAtLeastOnePolicyAssigned = validateAtLeastOnePolicyAssigned;
    }

    //==========================================================
    // Private and Protected Methods
    //==========================================================


    /**
     * Verify that user possesses membership edit permission for 
     * the assets, and that they also possess membership edit
     * permission for all policies specified for unassignment.
     * 
     * @throws BaseTeamsException if a permission is missing
     */
    private void validatePermissions(final TaskRequest request,
                                     final SecuritySession session,
                                     final AssetIdMap existingAssignmentsMap)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled()) log.trace(">>validatePermissions()");
        
        
        // Suppression skips both the asset check and the policy check, the same as for a system
        // administrator.
        if (!request.isPermissionsCheckingSuppressed())
        {

            // Only check if user is not administrator
            if (!session.isSystemAdministrator())
            {
            
                // #1 - Does user possess permission on assets?
                super.validateAssetsHavePermission("text.securityPolicy.permission.MembershipEditPermission");
                
                // #2 - Does user possess permission to edit policy membership
                // for all policies specified for unassignment?
                performPermissionsCheck(request, session, existingAssignmentsMap);

            }
            else
            {
                log.debug("User is system admin - not performing permissions check.");
            }
            
        }
        else
        {
           log.debug("Suppressing permissions checking.");
        }    
        
        if (log.isTraceEnabled()) log.trace("<<validatePermissions()");
    }


    private void performPermissionsCheck(TaskRequest request, SecuritySession session,
            AssetIdMap existingAssignmentsMap) throws BaseTeamsException {
        TaskResult res;

        log.debug("Retrieving member editable policies...");
        // The permission query is made for the requested ids, not for only those ids currently
        // assigned to the assets.
        res = new RetrieveMemberEditableSecurityPoliciesTask(_idsOfPoliciesToUnassign).execute(request, session);
        log.debug("Policies retrieved.");
        SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[]) res.getResultObject();

        // Compare policy selection (array) with user's policies (set)
        List policyIdUnassignmentList = Arrays.asList(_idsOfPoliciesToUnassign);
        
        // If there are no member editable policies, can't possibly possess 
        // permission to unassign policies
        if (memberEditablePolicies == null || memberEditablePolicies.length ==0)
        {
            log.debug("User has no member editable policies");
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg393220",
                    "Cannot unassign policies the user does not have edit membership permission for.");
            bte.setIdsOfFailedUnits(_idsOfPoliciesToUnassign);
            throw bte;
        }     

        
        // If there were some member editable policies, check each of the
        // policies specified for unassignment is in the user's list
        HashSet memberEditableIdSet = new HashSet(memberEditablePolicies.length, 1.0f);
        for (int i = 0; i < memberEditablePolicies.length; i++)
        {
            memberEditableIdSet.add(memberEditablePolicies[i].getId());                
        }           
    
       
     
        // Calculate difference between policies specified for unassignment
        // and the policies the user is able to modify membership for.
        List nonMemberEditableIdList = new LinkedList(policyIdUnassignmentList);
        // Whatever is left over is the requested ids the user cannot edit. Duplicates in the
        // request are kept, and removeAll takes out every copy of an editable id.
        nonMemberEditableIdList.removeAll(memberEditableIdSet);
        // If any ids remain in nonMemberEditableIdList, then user does not
        // possess permission to edit policy memberships for those policies.
        if (!nonMemberEditableIdList.isEmpty()) 
        {
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg393220",
            "Cannot unassign policies the user does not have edit membership permission for.");
            bte.setIdsOfFailedUnits((TeamsNumberIdentifier[]) nonMemberEditableIdList
                    .toArray(new TeamsNumberIdentifier[nonMemberEditableIdList.size()]));
            throw bte;
        }

    }
    
    
    protected TaskResult executeTask(final TaskRequest request,
                                     final SecuritySession session) 
        throws BaseTeamsException
    {
        
        if (log.isTraceEnabled()) log.trace(">>executeTask()");
        
        // #1 - Load assets and obtain valid assetIds/assets.
        super.loadAssetsAndSetAssetIds(request, true, session);
        AssetEntity[] assets = super.getAssets(); 


        //
        // #2 - Ensure assets are locked
        //
        super.validateAssetsAreLocked(assets, session);

        // #3 - Get existing assignments.
        TaskResult result =
            new RetrieveSecurityPoliciesForAssetsTask(assets).execute(request, session);
        // The existing assignments are needed both for the at-least-one check and for limiting the
        // unassignment list, so nothing can go ahead without them.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default",
                                         "Unable to retrieve security policies for assets");
        }
        AssetIdMap existingAssignmentsMap = (AssetIdMap) result.getResultObject(); 

        //
        // #4 - Validate permissions.
        //
        validatePermissions(request, session, existingAssignmentsMap);
        
        //
        // #5 - Build unassignment map.
        //
        AssetIdMap unassignmentMap = buildUnassignmentMap(existingAssignmentsMap);
        
        //
        // #6 - Ensure no assets will have zero assignments after the unassignments.
        //
        if (_validateAtLeastOnePolicyAssigned)
        {
        	// This check compares the full request against the current policies, which gives the
        	// same answer as using the constrained map.
        	validateAssetsWillHaveAtLeastOnePolicyAssigned(existingAssignmentsMap);
        }


        //
        // #7 - Make the unassignments.
        //
        log.debug("Unassigning policies...");

        // Send Policy Membership Changed Event
        if (!request.isEventSendingSuppressed())
        {
            // Events go out before the storage change. If unassigning then fails, the events have
            // already been sent.
            for (AssetEntity asset : assets)
            {
                // Don't send policy change events for shortcuts
            	if (asset.getAsset().getContentType() == null || !"SHORTCUT".equals(asset.getAsset().getContentType())) {
                List<TeamsNumberIdentifier> policyIdsToUnassign =
                	(List<TeamsNumberIdentifier>)unassignmentMap.getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
                ModifyAssetSecurityPolicyEventUtil.sendAssetSecurityPolicyChangedEvent(asset.getAsset(),
                                                                                       new ArrayList(),
                                                                                       policyIdsToUnassign,
                                                                                       session);
                }
            }
        }
        
        
        SecurityPolicyEntityStorageManager
            .getInstance()
            .unassignPoliciesFromEntities(unassignmentMap, session, request.getStorageContext());
        
        //
        // Audit - Store Audit Records.
        //
        storeAuditRecords(unassignmentMap, request, session);
        
        //
        // #8 - Construct task result.
        //
        if (log.isTraceEnabled()) log.trace("<<executeTask()");
        return new TaskResult();
    }


    /**
     * Verify that every asset will still have at least one
     * assigned policy following unassignment of the policies.
     * 
     * @param existingAssignmentsMap the policies currently assigned to each asset
     */
    private void validateAssetsWillHaveAtLeastOnePolicyAssigned(
                                                                final AssetIdMap existingAssignmentsMap)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled()) log.trace(">>validateAssetsWillHaveAtLeastOnePolicyAssigned()");
        
        // Lazy inst.
        ArrayList failedAssetIdList = null;
        SecurityPolicy[] policies;
        
        // Put list of policies to unassign in set for quick lookup.
        HashSet unassignPolicyIdSet = new HashSet(Arrays.asList(_idsOfPoliciesToUnassign));
        
        AssetIdentifier[] assetIds = super.getAssetIds();
        
        boolean debug = log.isDebugEnabled();
        
        // Process each asset
        for (int assetIdx = 0; assetIdx < assetIds.length; assetIdx++)
        {
            if (debug) log.debug("Evaluating asset " + assetIds[assetIdx]);
            policies =
                (SecurityPolicy[]) existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[assetIdx]);
            
            boolean willHavePolicy = false;
            // An asset with no assigned policies has no map entry, so policies is null here and
            // is treated as empty, which makes the asset fail the check.
            if (policies == null)
            {
                policies = new SecurityPolicy[0];
            }
            for (int policyIdx = 0; policyIdx < policies.length; policyIdx++)
            {
                if (debug) log.debug("Evaluating policy " + policies[policyIdx].getId());
                // This succeeds on the first policy that is not in the unassign set. With policies
                // {A,B} and unassign {A}, B keeps the asset valid. With unassign {A,B}, the asset
                // fails.
                if (!unassignPolicyIdSet.contains(policies[policyIdx].getId()))
                {
                    willHavePolicy = true;
                    log.debug("Found a policy");
                    break;
                }
            }
            
            // We didn't find any...
            if (!willHavePolicy)
            {
                log.debug("Asset will not have policies after unassignment");
                // Lazy inst.
                if (failedAssetIdList == null)
                {
                    failedAssetIdList = new ArrayList();
                }
                failedAssetIdList.add(assetIds[assetIdx]);
            }
        }        

        // Every asset that fails is collected first, so one exception reports all of them at once.
        if (failedAssetIdList != null)
        {
            String exId = "ComponentMsg393221";
            String exDetail = "Cannot unassign all policies from an asset";
            BaseTeamsException bte = new BaseTeamsException(exId, exDetail); 
            bte.setIdsOfFailedUnits(
                    (AssetIdentifier[]) failedAssetIdList.toArray(
                            new AssetIdentifier[failedAssetIdList.size()]));
            throw bte;
        }
        
        if (log.isTraceEnabled()) log.trace("<<validateAssetsWillHaveAtLeastOnePolicyAssigned()");
    }


    private AssetIdMap buildUnassignmentMap(final AssetIdMap existingAssignmentsMap)
    {
        if (log.isTraceEnabled()) log.trace(">>buildUnassignmentMap()");
        AssetIdentifier[] assetIds = super.getAssetIds();
        AssetIdMap map = new AssetIdMap(assetIds.length);
        List policyIdList = null;
        SecurityPolicy[] currentPolicies;
        
        for (int i = 0; i < assetIds.length; i++) {
            // For an asset with no policies this is null, and it is treated as an empty array, so
            // nothing is unassigned from that asset.
            currentPolicies =
                (SecurityPolicy[]) existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[i]);
            if (currentPolicies == null)
            {
                currentPolicies = new SecurityPolicy[0];
            }
            // Only ids that are actually assigned are kept. With a request of {1,2,3} and current
            // policies {2,3}, the list becomes [2,3]. Ids in the request that are not assigned are
            // dropped without any error.
            policyIdList = constrainPolicyIds(_idsOfPoliciesToUnassign, currentPolicies);
            map.putAssetIdAndAssociatedObject(assetIds[i], policyIdList);
        }    

        if (log.isTraceEnabled()) log.trace("<<buildUnassignmentMap()");
        return map;
        
        
    }    
    
    //=====================================================================
    // Public Methods
    //=====================================================================
    public void setIdsOfPoliciesToUnassign(final TeamsNumberIdentifier[] policyIds)
    {
       // The field is set before the check runs, so a rejected null or empty array is still stored
       // when the setter is called directly on an existing task.
       _idsOfPoliciesToUnassign = policyIds;
       
       // Every constructor calls this method, so a task can never be built with no policies to
       // unassign.
       if (_idsOfPoliciesToUnassign == null || _idsOfPoliciesToUnassign.length == 0)
       {
           throw new IllegalArgumentException("Cannot set null/empty value for idsOfPoliciesToAssign argument.");
       }
    }


    /**
     * Filter the provided list of policy ids (the policies
     * to unassign) to those policies currently associated
     * with the asset.  
     * 
     * <p>Note: the caller may not have populated the unassignment
     * list using a list of associated policies, so the list is
     * constrained against the actual associated policies.
     */
    private List constrainPolicyIds(final TeamsNumberIdentifier[] policyIds,
                                    final SecurityPolicy[] currentSecurityPolicies)
    {
        List policyIdList = new ArrayList(policyIds.length);
        for (int i = 0; i < policyIds.length; i++)
        {
            TeamsNumberIdentifier policyId = policyIds[i];
            for (int j = 0; j < currentSecurityPolicies.length; j++)
            {
                SecurityPolicy currentSecurityPolicy = currentSecurityPolicies[j];
                // Each requested id is matched at most once. If the request lists the same id
                // twice, it appears twice in the result.
                if (policyId.equals(currentSecurityPolicy.getId()))
                {
                    policyIdList.add(policyId);
                    break;
                }
            }
        }
        
        return policyIdList;
    }
    
    private void storeAuditRecords(AssetIdMap assetMap, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // This converts the map keyed by asset into one keyed by policy, for the audit message.
        SecurityPolicyIdMap securityPolicyAssetMap = new SecurityPolicyIdMap(assetMap);
        
        AssetSecurityLogMessage msg = new AssetSecurityLogMessage("RemoveAsset", securityPolicyAssetMap);
        ServerLog.log(msg, request.getStorageContext(), session);
    }
}
