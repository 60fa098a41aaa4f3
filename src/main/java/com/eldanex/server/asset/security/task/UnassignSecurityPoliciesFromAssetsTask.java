package com.eldanex.server.asset.security.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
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
import com.eldanex.server.security.task.RetrievePermissionStatusMapByUserTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*
* Unassigns security policies from assets. The security policies
* currently assigned to the assets are retrieved first. That retrieved
* information is then used to calculate which policies to remove from
* each asset. This step is necessary since not all policies will be
* removed from each asset. After calculating removal policies, the
* necessary removal statements are then submitted and the assignments
* updated in the system.
* <p />
* This task supports bulk error handling as follows:
* <ul>
*   <li>CONTINUE_AND_PROCESS_REMAINING - if validation fails
*   for a subset of the assets, then those assets are skipped and
*   unassignments proceed for the remaining assets. The failures
*   are reported in the result details.</li>
*   <li>Any other action - if validation fails, the task fails.</li>
* </ul>
*/
public final class UnassignSecurityPoliciesFromAssetsTask
    extends AssetTask
{
    private static final Log log =
            LogFactory.getLog( UnassignSecurityPoliciesFromAssetsTask.class );

    // Identifiers of policies to unassign
    private TeamsNumberIdentifier[] _idsOfPoliciesToUnassign;
    
    /**
     * Defaults to true; only the four-argument constructor can turn the check off.
     */
    private boolean _validateAtLeastOnePolicyAssigned = true;

    /**
    * Creates new task for unassigning policies from a single asset
    *
    * @param id Identifier of asset to retrieve policies for
    * @param policyIds Identifiers for policies to remove
    */
    public UnassignSecurityPoliciesFromAssetsTask(
            AssetIdentifier id, TeamsNumberIdentifier[] policyIds )
    {
        super(id);
        setIdsOfPoliciesToUnassign(policyIds);
    }

    /**
    * Creates new task for unassigning policies
    *
    * @param ids Identifiers of assets to retrieve policies for
    * @param policyIds Identifiers for policies to remove
    */
    public UnassignSecurityPoliciesFromAssetsTask(
            AssetIdentifier[] ids, TeamsNumberIdentifier[] policyIds )
    {
        super(ids);
        setIdsOfPoliciesToUnassign(policyIds);
    }
    
    /**
        * Creates new task for unassigning policies
        *
        * @param assets Assets to retrieve policies for
        * @param policyIds Identifiers for policies to remove
        */
    public UnassignSecurityPoliciesFromAssetsTask(
            AssetEntity[] assets, TeamsNumberIdentifier[] policyIds )
    {
        super(assets);
        setIdsOfPoliciesToUnassign(policyIds);
    }
    
    /**
    * Creates new task for unassigning policies
    *
    * @param ids Identifiers of assets to retrieve policies for
    * @param policyIds Identifiers for policies to remove
    * @param validateAtLeastOnePolicyAssigned Whether to check that each
    * asset keeps at least one policy
    */
    public UnassignSecurityPoliciesFromAssetsTask(
            AssetIdentifier[] ids, TeamsNumberIdentifier[] policyIds, boolean validateAtLeastOnePolicyAssigned )
    {
        super(ids);
        setIdsOfPoliciesToUnassign(policyIds);
        _validateAtLeastOnePolicyAssigned = validateAtLeastOnePolicyAssigned;
    }

    /**
    * Determines whether the user has permissions to unassign the
    * current assets
    *
    * @param request Current task request
    * @param session Current security session
    * @param existingAssignmentsMap Policies currently assigned to assets
    * @throws BaseTeamsException if the user does not have permission to
    * unassign specified assets.
    */
    private void validatePermissions( TaskRequest request,
                SecuritySession session, AssetIdMap existingAssignmentsMap )
            throws BaseTeamsException
    {
        log.trace( ">>validatePermissions()" );

        // Skip permission check depending on flag and session information
        if ( !request.isPermissionsCheckingSuppressed() )
        {
            // User must be sys admin or have membership edit permission
            if ( !session.isSystemAdministrator() )
            {
                // This requires the edit-membership permission on the assets themselves; the
                // policy-level check that follows also needs it on each requested policy.
                super.validateAssetsHavePermission(
                    "text.securityPolicy.permission.MembershipEditPermission" );
                performPermissionsCheck(request, session, existingAssignmentsMap);
            }
            else log.debug("User is system admin - not performing permissions check.");
        }
        else log.debug( "Suppressing permissions checking." );

        log.trace( "<<validatePermissions()" );
    }
    
    /**
     * Fails the whole task, not single assets, when any requested policy lacks the edit-membership
     * permission for the user. The failed units are policy ids, not asset ids.
     */
    private void performPermissionsCheck(TaskRequest request, SecuritySession session, AssetIdMap existingAssignmentsMap ) throws BaseTeamsException {
        
        // Ask the system what the user can edit membership for
        log.debug("Retrieving member editable policies...");
		RetrieveMemberEditableSecurityPoliciesTask retrieveTask = 
				new RetrieveMemberEditableSecurityPoliciesTask( _idsOfPoliciesToUnassign );
		TaskResult res = retrieveTask.execute(request, session);
		log.debug("Policies retrieved.");
		SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[])
				res.getResultObject();
		// This list is backed by the array; the copy made below lets removeAll work without
		// changing the policy ids.
		List policyIdUnassignmentList = Arrays.asList( _idsOfPoliciesToUnassign );
		// When no policy is editable, every requested id is reported as failed, not only the ones
		// that could be checked.
		if(memberEditablePolicies == null || memberEditablePolicies.length == 0)
		{
			// User has no permission to edit any policies
			log.debug("User has no member editable policies");
			BaseTeamsException bte = new BaseTeamsException(
					"ComponentMsg393220", 
					"Cannot unassign policies the user does not have edit membership permission for." );
			bte.setIdsOfFailedUnits( _idsOfPoliciesToUnassign );
			throw bte;
		}
		
		// Build a collection of the member editable policy IDs
		HashSet memberEditableIdSet = new HashSet(memberEditablePolicies.length, 1.0f);
		for(int i = 0; i < memberEditablePolicies.length; i++)
		{
			memberEditableIdSet.add(memberEditablePolicies[i].getId());
		}
		
		// Remove all the member editable policies from the policies being unassigned
		// and any non member editable policies are then left in the list
		List nonMemberEditableIdList = new LinkedList(policyIdUnassignmentList);
		// What remains is the requested policy ids the user cannot edit membership for. Duplicates
		// in the request stay in the list as well.
		nonMemberEditableIdList.removeAll(memberEditableIdSet);
		
		// Are there any non member editable policies being unassigned?
		if(!nonMemberEditableIdList.isEmpty())
		{
			BaseTeamsException bte = new BaseTeamsException(
					"ComponentMsg393220", 
	                "Cannot unassign policies the user does not have edit membership permission for." );
			bte.setIdsOfFailedUnits( (TeamsNumberIdentifier[])nonMemberEditableIdList.toArray(
	                new TeamsNumberIdentifier[nonMemberEditableIdList.size()]) );
			throw bte;
		}
    }
    
    /**
     * Ensures each asset keeps at least one policy the user can view after unassignment. All
     * failing assets are collected and reported together in one exception.
     */
    private void performAssetLevelPermissionCheck(AssetIdMap existingAssignmentsMap, TaskRequest request, SecuritySession session ) throws BaseTeamsException {
        
        
        AssetIdentifier[] assetIds = super.getAssetIds();
        boolean debug = log.isDebugEnabled();
        HashSet policyIdAssignmentSet = new HashSet( Arrays.asList(_idsOfPoliciesToUnassign) );
        
        List<AssetIdentifier> failedAssetIds = new ArrayList<AssetIdentifier>();
        Map<TeamsNumberIdentifier, Boolean> permissionStatusMapByUser = new HashMap<TeamsNumberIdentifier, Boolean>();
        
        List<TeamsNumberIdentifier> filteredAssetIds = new ArrayList<TeamsNumberIdentifier>();
        
        for(int assetIdx=0; assetIdx < assetIds.length; assetIdx++) {
            if(debug) {
                log.debug("Checking asset " + assetIds[assetIdx]);
            }
            SecurityPolicy[] existingPolicies = (SecurityPolicy[])existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[assetIdx]);
            // An asset with no entry in the map is only logged and never added to the failed list,
            // so it passes this check.
            if (existingPolicies != null)
            {                   
                // Build a temporary set of existing policy ids for the asset
                Set existingPoliciesIdSet = null;
                if(existingPolicies != null && existingPolicies.length != 0)
                {
                    existingPoliciesIdSet = new HashSet( existingPolicies.length, 1.0f );
                    for(int i = 0; i < existingPolicies.length; i++)
                    {
                        existingPoliciesIdSet.add(existingPolicies[i].getId());
                    }
                }
                else
                {
                    existingPoliciesIdSet = Collections.EMPTY_SET;
                }
                

                // Construct a list from the temporary existing policies set
                List existingPoliciesList = new LinkedList( existingPoliciesIdSet );
                
                // Remove all policies to be unassigned from the existing list - the
                // remaining policies are the ones the asset keeps.
                existingPoliciesList.removeAll( policyIdAssignmentSet );
              
                // add other policies that are not already processed for view permission check.
                List<TeamsNumberIdentifier> existingPoliciesListClone = new LinkedList<TeamsNumberIdentifier>();                
                Iterator iter = existingPoliciesList.iterator();
                while(iter.hasNext()) {
                    TeamsNumberIdentifier policyId = (TeamsNumberIdentifier) iter.next();
                    // A policy id already looked up for an earlier asset is not requested again,
                    // so each distinct remaining policy is sent to the view-permission lookup at
                    // most once per task run.
                    if(!filteredAssetIds.contains(policyId)) {
                        filteredAssetIds.add(policyId);
                        existingPoliciesListClone.add(policyId);
                    }
                }
                
                // Only the ids new to this asset are looked up; results accumulate in
                // permissionStatusMapByUser and serve all later assets that keep the same policy.
                if(!existingPoliciesListClone.isEmpty()) {
                                   
                    // now get the permission status for the existingPolicies List                        
                    TaskResult permissionStatusTask = new RetrievePermissionStatusMapByUserTask(existingPoliciesListClone, "text.securityPolicy.permission.AssetViewPermission").execute(request, session);
                    Map<TeamsNumberIdentifier, Boolean> permissionsMap = (Map<TeamsNumberIdentifier, Boolean>)permissionStatusTask.getResultObject();
                    Iterator iter1 = permissionsMap.entrySet().iterator();
                    while(iter1.hasNext()) {
                        Map.Entry entry = (Map.Entry)iter1.next();
                        permissionStatusMapByUser.put((TeamsNumberIdentifier) entry.getKey(), (Boolean)entry.getValue());
                    }
                }
                
                // now check each of existing Policies permission, if one of them has view permission to the user, then there can be at least one policy assigned.
                boolean canPolicyBeUnassigned = false;
                Iterator iter1 = existingPoliciesList.iterator();
                while(iter1.hasNext()) {
                    TeamsNumberIdentifier secPolicyId = (TeamsNumberIdentifier)iter1.next();
                    // Entries exist only for ids that a permission lookup returned, possibly for
                    // an earlier asset; an id the lookup left out yields null here, and the
                    // unboxing then throws.
                    if(permissionStatusMapByUser.get(secPolicyId)) {
                        canPolicyBeUnassigned = true;
                        break;
                    }
                }
                
                // An asset fails here when none of the policies it keeps grants the user view
                // permission, and also when it keeps no policy at all, since the loop then finds
                // nothing.
                if(!canPolicyBeUnassigned) {
                    failedAssetIds.add( assetIds[ assetIdx ] );
                    String msg = new StringBuffer( 100 ).
                        append( "Security policy " ).append( new HashSet( existingPoliciesList ) ).
                        append( " cannot be removed from asset " ).
                        append( assetIds[ assetIdx ] ).
                        append( " because asset will not have any security policy with view permission left" ).
                        toString();
                    log.warn( msg );
                }
               
            }
            else if ( log.isWarnEnabled() )
            {
                log.warn( "Asset " + assetIds[ assetIdx ] + " has no existing security policies" );
            }
        }

        if ( !failedAssetIds.isEmpty() )
        {
            BaseTeamsException bte = new BaseTeamsException( "ComponentMsg393221", 
                "Cannot unassign policies from an asset" );
            bte.setIdsOfFailedUnits( failedAssetIds.toArray( 
                new AssetIdentifier[failedAssetIds.size()] ) );
            throw bte;
        }
    }
    
    /**
    * Unassigns policies from all assets.
    *
    * @param request Current task request
    * @param session Current security session
    *
    * @throws BaseTeamsException if any problem occurs
    */
    protected TaskResult executeTask( TaskRequest request, SecuritySession session )
        throws BaseTeamsException
    {
        log.trace( ">>executeTask()" );

        // Retrieve assets (performing view checks)
        super.loadAssetsAndSetAssetIds( request, true, session );
        AssetEntity[] assets = super.getAssets();

        TaskResult taskResult = new TaskResult();
        
        // verify that all assets  are locked.
        super.validateAssetsAreLocked( assets, session);

        // Retrieve security policies for assets
        RetrieveSecurityPoliciesForAssetsTask task =
            new RetrieveSecurityPoliciesForAssetsTask(assets);
        TaskResult result =task.execute( request, session );
        if ( !result.isResultSuccessful() )
        {
            throw new BaseTeamsException( "message.error.default",
                "Unable to retrieve security policies for assets" );
        }
        AssetIdMap existingAssignmentsMap = ( AssetIdMap )result.getResultObject();

        // Determine if the user can update assets
        validatePermissions( request, session, existingAssignmentsMap );

        // validate assets now
        // check that all assets will have at least one policy assigned and the user keeps view permission on them
        HashSet<AssetEntity> assetsSetToBeProcessed =  new HashSet<AssetEntity>();
        assetsSetToBeProcessed.addAll(getAssetList());
        
        try {
            // If this throws, performAssetLevelPermissionCheck is skipped, so under
            // CONTINUE_AND_PROCESS_REMAINING the remaining assets go on without the
            // view-permission check.
            if(_validateAtLeastOnePolicyAssigned) {
                validateAssetsWillHaveAtLeastOnePolicyAssigned(existingAssignmentsMap);    
            }
            // This runs even when the at-least-one-policy check is turned off. An asset left with
            // no policy still fails here, because it keeps no policy with view permission.
            performAssetLevelPermissionCheck(existingAssignmentsMap, request, session);
        } catch(BaseTeamsException e) {
            
            
            // Only this action skips the failed assets and carries on. Any other action rethrows,
            // and no policy is unassigned from any asset.
            if( request.getBulkErrorHandlingAction() == BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING) {

                Collection<TeamsIdentifier> failedAssets = new ArrayList<TeamsIdentifier>(e.getFailedUnitIdCol());
                
                HashSet<TeamsIdentifier> failedAssetsSet = new HashSet<TeamsIdentifier>(failedAssets);

                for(AssetEntity assetsEntity : assets)
                {
                    // Failed unit ids are compared with each asset's id, so the exception must
                    // carry asset ids, as both validation methods set them.
                    if(failedAssetsSet.contains(assetsEntity.getAsset().getAssetId())) {
                        assetsSetToBeProcessed.remove(assetsEntity);
                    }
                    
                }

                BulkProcessingResult<Collection<TeamsIdentifier>> bpr = new BulkProcessingResult<Collection<TeamsIdentifier>>();
                Map<Collection<TeamsIdentifier>, Exception> failedObjectMap = new HashMap<Collection<TeamsIdentifier>, Exception>();
                // The whole collection of failed ids is one map key mapped to the single
                // exception, not one entry per asset.
                failedObjectMap.put( failedAssets, e);
                bpr.setFailedObjectToExceptionMap(failedObjectMap);
                taskResult.setResultDetails(bpr);
            }
            else {
                throw e;
            }
            
        }
     
        // Only assets that passed validation appear in the map. Events, storage and audit all use
        // this map, so skipped assets are left unchanged.
        AssetIdMap unassignmentMap = buildUnassignmentMap( existingAssignmentsMap, assetsSetToBeProcessed );

        // Notify event engine unless told not to
        log.debug("Unassigning policies...");
        if ( !request.isEventSendingSuppressed() )
        {
            for(AssetEntity asset : assetsSetToBeProcessed) {
                
                // Shortcut assets get no change event, but their policies are still unassigned and
                // audited below.
                if(!(asset.getAsset().getContentType() != null && "SHORTCUT".equals(asset.getAsset().getContentType()))) {
                    // No event is sent for shortcut assets
                    List<TeamsNumberIdentifier> policyIdsToUnassign = (List<TeamsNumberIdentifier>)unassignmentMap.getAssociatedObjectForAssetId( asset.getAsset().getAssetId() );
                    // The event lists no added policies; the removed list is the constrained one,
                    // so it names only policies the asset actually had.
                    ModifyAssetSecurityPolicyEventUtil.sendAssetSecurityPolicyChangedEvent( asset.getAsset(), new ArrayList<TeamsNumberIdentifier>(), policyIdsToUnassign, session );
                }
            }
            
        }

        // Unassign policies
        SecurityPolicyEntityStorageManager.getInstance().unassignPoliciesFromEntities(
            unassignmentMap, session, request.getStorageContext() );
        
        // Audit records are written after the storage call. If the unassignment throws, no audit
        // record is stored.
        storeAuditRecords( unassignmentMap, request, session );
        
        log.trace( "<<executeTask()" );
        return taskResult;
    }

    /**
    * Validates that assets to be updated will not be missing any policies
    * after the unassignments have been executed.
    * <p />
    * Evaluation is performed by checking to see which policies are already
    * assigned to the assets and comparing them with the policies to be
    * unassigned. For each asset, if there is at least one existing
    * policy that is excluded from the policies to be unassigned,
    * then the asset will not have been missing any policies and the
    * unassignment is valid for the asset. If there are no such policies,
    * then the unassignment action would result in the asset
    * being missing policies and it should not be permitted.
    *
    * @param existingAssignmentsMap Policies currently
    * assigned to assets.
    * @throws BaseTeamsException if unassignment processing cannot
    * be continued due to missing policies. The exception includes the
    * failed asset ids as part of its data.
    */
    private void validateAssetsWillHaveAtLeastOnePolicyAssigned(
            AssetIdMap existingAssignmentsMap )
        throws BaseTeamsException
    {
        log.trace( ">>validateAssetsWillHaveAtLeastOnePolicyAssigned()" );

        ArrayList failedAssetIdList = null;
        HashSet unassignPolicyIdSet = new HashSet( Arrays.asList( _idsOfPoliciesToUnassign ) );
        
        AssetIdentifier[] assetIds = super.getAssetIds();
        boolean debug = log.isDebugEnabled();
        for ( int assetIdx = 0; assetIdx < assetIds.length; assetIdx++ )
        {
            if ( debug ) log.debug( "Evaluating asset " + assetIds[ assetIdx ] );

            SecurityPolicy[] policies = (SecurityPolicy[])
                existingAssignmentsMap.getAssociatedObjectForAssetId(
                    assetIds[ assetIdx ] );
            boolean willHavePolicy = false;
            // An asset with no policies has no entry in the map; it is treated as having none, and
            // as it can never keep one, it is reported as failed.
            if ( policies == null )
            {
                policies = new SecurityPolicy[0];
            }
            for ( int policyIdx = 0; policyIdx < policies.length; policyIdx++ )
            {
                if ( debug ) log.debug( "Evaluating policy " + policies[ policyIdx ].getId() );

                // The asset passes on the first policy it keeps. For example, with existing {A, B}
                // and unassigning {A}, B stays, so the asset passes.
                if ( !unassignPolicyIdSet.contains(policies[policyIdx].getId() ))
                {
                    willHavePolicy = true;
                    if ( debug ) log.debug( "Found a policy" );
                    break;
                }
            }
            if ( !willHavePolicy )
            {
                if ( debug )
                {
                    log.debug( "Asset will not have policies after unassignment" );
                }
                // The list is created only on the first failure, so a null list means every asset
                // passed.
                if ( failedAssetIdList == null ) failedAssetIdList = new ArrayList();
                failedAssetIdList.add( assetIds[ assetIdx ] );
            }
        }

        // If any assets would not have any policies after the
        // unassignments, then throw an exception
        if ( failedAssetIdList != null )
        {
            BaseTeamsException bte = new BaseTeamsException( "ComponentMsg393221", 
                "Cannot unassign all policies from an asset" );
            bte.setIdsOfFailedUnits( (AssetIdentifier[])failedAssetIdList.toArray(
                new AssetIdentifier[failedAssetIdList.size()] ) );
            throw bte;
        }

        log.trace( "<<validateAssetsWillHaveAtLeastOnePolicyAssigned()" );
    }

    /**
    * Builds a map that is to be used for unassigning policies from
    * assets. The map is configured to associate an asset with
    * a list of policies to remove on the asset.
    *
    * @param existingAssignmentsMap List of existing assignments
    * @param assetsSetToBeProcessed Assets to unassign policies from
    *
    * @return Map to use for unassignments
    */
    private AssetIdMap buildUnassignmentMap(
            AssetIdMap existingAssignmentsMap, HashSet<AssetEntity> assetsSetToBeProcessed)
    {
        log.trace( ">>buildUnassignmentMap()" );

        // Sized to the assets still to be processed, which may be fewer than loaded when some were
        // skipped after a failed validation.
        AssetIdMap map = new AssetIdMap( assetsSetToBeProcessed.size() );
        for(AssetEntity assetEntity : assetsSetToBeProcessed) {
            
            AssetIdentifier assetId = assetEntity.getAsset().getAssetId();
            
            SecurityPolicy[] currentPolicies = (SecurityPolicy[])existingAssignmentsMap
                    .getAssociatedObjectForAssetId( assetId );    
            // An asset with no policies has no entry in the map, so nothing is unassigned from it.
            if ( currentPolicies == null )
            {
                currentPolicies = new SecurityPolicy[0];
            }
            
            // Constrain the policy ids to remove from the asset against the existing policies on the asset
            List policyIdList = constrainPolicyIds( _idsOfPoliciesToUnassign, currentPolicies );
            
            // Add the asset id with the filtered policy ids to remove
            map.putAssetIdAndAssociatedObject( assetId, policyIdList );            
        }
        
        log.trace( "<<buildUnassignmentMap()" );

        return map;
    }

    /**
    * Sets identifiers designating policies to unassign
    *
    * @param policyIds Policy identifiers
    */
    public void setIdsOfPoliciesToUnassign(TeamsNumberIdentifier[] policyIds)
    {
        // Every validation and the unassignment map read this array, and the constructors set it
        // through here, so no task exists without at least one id.
        _idsOfPoliciesToUnassign = policyIds;
        // The field is assigned before the check, so after a throw it still holds the rejected
        // null or empty value.
        if ( (_idsOfPoliciesToUnassign == null)
                || (_idsOfPoliciesToUnassign.length == 0) )
        {
            throw new IllegalArgumentException( "Cannot set null/empty value" +
                " for idsOfPoliciesToAssign argument." );
        }
    }

    /**
    * Evaluates policy ids to remove from asset, filtering them
    * to exclude any policies that have already been removed
    * from the asset. This method can be used to prepare a list
    * of policies to use with an {@link AssetIdMap}.
    * <p />
    * Evaluation is performed by looking at the <i>existing</i>
    * policies on the asset. The policy ids of these policies
    * are compared with the policy ids to remove, and any ids
    * that do not match are excluded from the final list.
    *
    * @param policyIds Ids to filter
    * @param currentSecurityPolicies Current policies for asset
    *
    * @return List of policy ids
    */
    private List constrainPolicyIds( TeamsNumberIdentifier[] policyIds,
                SecurityPolicy[] currentSecurityPolicies )
    {
        List policyIdList = new ArrayList( policyIds.length );
        for ( int i = 0; i < policyIds.length; i++ )
        {
            // Policy list item
            TeamsNumberIdentifier policyId = policyIds[ i ];
            for ( int j = 0; j < currentSecurityPolicies.length; j++ )
            {
                SecurityPolicy currentSecurityPolicy = currentSecurityPolicies[ j ];
                if ( policyId.equals( currentSecurityPolicy.getId() ) )
                {
                    policyIdList.add( policyId );
                    break;
                }
            }
        }
        return policyIdList;
    }
    
    private void storeAuditRecords( AssetIdMap assetMap, TaskRequest request,
                SecuritySession session)
            throws BaseTeamsException
    {
        // The audit record is built from the constrained unassignment map, so it logs only the
        // policies actually removed.
        SecurityPolicyIdMap securityPolicyAssetMap = new SecurityPolicyIdMap( assetMap );
        AssetSecurityLogMessage msg = new AssetSecurityLogMessage( 
            "RemoveAsset", securityPolicyAssetMap );
        ServerLog.log( msg, request.getStorageContext(), session );
     }
}
