package com.eldanex.server.asset.security.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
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
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Assigns security policies to assets, optionally removing all existing policy
 * assignments before doing so.
 */
public final class AssignSecurityPoliciesToAssetsTask extends AssetTask {
    
    /**
     * Assigns a fixed set of policy ids to one or more assets; with replace on, first unassigns
     * the existing policies the user may edit.
     */
    private static final Log log = LogFactory.getLog(AssignSecurityPoliciesToAssetsTask.class);
    
    private TeamsNumberIdentifier[] _idsOfPoliciesToAssign;
    private boolean _replaceAllExistingPolicyAssignments;
    private AssetIdMap _removedPolicyIdsMap;
 
    public AssignSecurityPoliciesToAssetsTask(
        AssetIdentifier assetId,
        TeamsNumberIdentifier[] idsOfPoliciesToAssign,
        boolean replaceAllExistingPolicyAssignments) {
        
        super(assetId);
        
        setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
        setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);
        
    }
    
    public AssignSecurityPoliciesToAssetsTask(
        AssetIdentifier[] ids,
        TeamsNumberIdentifier[] idsOfPoliciesToAssign,
        boolean replaceAllExistingPolicyAssignments) {
    
        super(ids);
        
        setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
        setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);
        
    }
    
    public AssignSecurityPoliciesToAssetsTask(
        AssetEntity[] assets,
        TeamsNumberIdentifier[] idsOfPoliciesToAssign,
        boolean replaceAllExistingPolicyAssignments) {
       
        super(assets);
        
        setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
        setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);        
    }
    
    public AssignSecurityPoliciesToAssetsTask(
        List<AssetEntity> assets,
        TeamsNumberIdentifier[] idsOfPoliciesToAssign,
        boolean replaceAllExistingPolicyAssignments) {
        
        super(assets);
        
        setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
        setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);        
    }
    
    /**
     * Order matters: load, lock and deleted-state checks, read current assignments, check
     * permissions, optionally clear, then save only the missing assignments, then audit and
     * events.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask()");
        
        //Load assets and set the asset ids.
        super.loadAssetsAndSetAssetIds(request, true, session);
        AssetEntity[] assets = super.getAssets();
        
        //If the assets are not locked, an appropriate exception will be
        //thrown by the validate method.
        super.validateAssetsAreLocked(assets, session);  
        
        //If the asset has deleted state then throw an exception
        validateAssetsAreInDeletedState(assets, session);
        
        //Load all of the current assignments for the assets.
        TaskResult result = new RetrieveSecurityPoliciesForAssetsTask(assets).execute(request, session);
        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve security policies for assets");
        }

        // Maps each asset id to a SecurityPolicy array; the replace branch clears it, so anything
        // needed after that must be copied first.
        AssetIdMap existingAssignmentsMap = (AssetIdMap) result.getResultObject();
       
        // Copy of the existing policy ids per asset taken before the clear, used later to work out
        // which policies were added for the change events.
        Map<TeamsIdentifier, List<TeamsNumberIdentifier>> tempExistingAssignmentsMap = new HashMap<TeamsIdentifier, List<TeamsNumberIdentifier>>();
        for (Object e : existingAssignmentsMap.asMap().entrySet()) {
            TeamsIdentifier teamsId = (TeamsIdentifier) ((Map.Entry) e).getKey();
            SecurityPolicy[] securityPolicies = (SecurityPolicy[])((Map.Entry) e).getValue();
            for (SecurityPolicy sp : securityPolicies) {
                if (tempExistingAssignmentsMap.get(teamsId) == null) {
                    tempExistingAssignmentsMap.put(teamsId, new ArrayList<TeamsNumberIdentifier>());
                }
                tempExistingAssignmentsMap.get(teamsId).add(sp.getId());
            }

        }
        
        //Will be NOOP if suppressed, or if session user is admin.
        validatePermissions(request, session, existingAssignmentsMap);
        
        //Clear all assignments if desired.
        if(_replaceAllExistingPolicyAssignments) {
            
            log.debug("Clearing existing assignments...");
            
            //Important that this is done on the id map. The buildAssignments()
            //can take a map of existing assignments, and it will get called 
            //next.
            removeAllExistingPolicyAssignments(
                request,
                existingAssignmentsMap,
                session, 
                request.getStorageContext());
            
            //Reset the existing map so that it doesn't contain any existing 
            //assignments.
            existingAssignmentsMap.clear(); 
            
        }
        
        //The map of assets and policyIds to save
        AssetIdMap assignmentsToSaveMap = buildAssignmentsToSaveMap(
            existingAssignmentsMap,
            _idsOfPoliciesToAssign);
        
        // Empty when every requested policy is already on every asset; nothing is saved, audited
        // or sent as an event in that case.
        if(!assignmentsToSaveMap.isEmpty()) {
            
            log.debug("Saving assignments...");
            
            SecurityPolicyEntityStorageManager.getInstance().assignPoliciesToEntities(
                assignmentsToSaveMap,
                session,
                request.getStorageContext()); 
            
            storeAuditRecords(assignmentsToSaveMap,
                    request,
                    session);
            
            //Only call the event sending method if not suppressed.

            if (!request.isEventSendingSuppressed()) {
                
                //Now send the edit events
                for (AssetEntity asset : assets) {

                    //Skip shortcuts.
                    if (asset.getAsset().getContentType() == null
                            || !"SHORTCUT".equals(
                                    asset.getAsset().getContentType())) {
                        // Null for an asset that needed no new policies, because
                        // buildAssignmentsToSaveMap skips assets with an empty list.
                        List<TeamsNumberIdentifier> policyIdsAdded = (List<TeamsNumberIdentifier>) assignmentsToSaveMap
                                .getAssociatedObjectForAssetId(asset.getAsset()
                                        .getAssetId());
                        // Under replace, added = saved minus previously held, and removed =
                        // unassigned by the clear minus saved. Example: held {1,2}, saved {2,3} gives
                        // added {3}, removed {1}.
                        if (_replaceAllExistingPolicyAssignments){
                        	List<TeamsNumberIdentifier> existingPolicy = tempExistingAssignmentsMap.get(asset.getAsset().getAssetId());
                        	List<TeamsNumberIdentifier> removedPolicy = (List<TeamsNumberIdentifier>) _removedPolicyIdsMap
                        	        .getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
                        	// Fresh lists so the removeAll calls below never change the saved map
                        	// or the snapshot.
                        	List<TeamsNumberIdentifier> tempExistingPolicy = new ArrayList();
                        	List<TeamsNumberIdentifier> tempPolicyIdsAdded = new ArrayList();
                        	if(removedPolicy != null){
	                        	tempExistingPolicy.addAll(removedPolicy);
                        	}
                        	if(policyIdsAdded != null){
	                        	tempPolicyIdsAdded.addAll(policyIdsAdded);
	                        	if(existingPolicy != null){
	                        		tempPolicyIdsAdded.removeAll(existingPolicy);
	                        	}
	                        	tempExistingPolicy.removeAll(policyIdsAdded);
                        	}
                                                        	
                        	ModifyAssetSecurityPolicyEventUtil
                                .sendAssetSecurityPolicyChangedEvent
                                (asset.getAsset(), tempPolicyIdsAdded, tempExistingPolicy, session);
                            
                        }else if(policyIdsAdded != null){
	                        ModifyAssetSecurityPolicyEventUtil
	                        	.sendAssetSecurityPolicyChangedEvent
	                    		(asset.getAsset(), policyIdsAdded, new ArrayList(), session);
	                      
	                    }
                    }
                }
                

            }
           
            log.debug("Assignments saved.");
            
        }
        else {
            
            log.info("No assignments to save - assuming they are all already assigned.");
            
        }
     
        log.trace("<<executeTask()");
       
        // Any failure is raised as an exception, so reaching this point always means success.
        return new TaskResult(); //Successful result by default
        
    }   
        
    private void validatePermissions(
        TaskRequest request,
        SecuritySession session,
        AssetIdMap existingAssignmentsMap) throws BaseTeamsException {
        
        log.trace(">>validatePermissions()");
        
        // System administrators and requests with permission checking suppressed skip both the
        // asset permission check and the policy check.
        if (!request.isPermissionsCheckingSuppressed()) {
            
            if(!session.isSystemAdministrator()) {
                
                super.validateAssetsHavePermission("text.securityPolicy.permission.MembershipEditPermission");
                
                //The policies must also be ones that the user has an implied
                //permission to assign.
                performPermissionsCheck(
                    request,
                    session,
                    existingAssignmentsMap);
                
            }
            else {
                log.debug("User is system admin - not performing permissions check.");
            }
            
        }
        else {
            
            log.debug("Suppressing permissions checking.");
            
        }
        
        log.trace("<<validatePermissions()");
    }    
    
    /*
     * Must ensure user has implied permission to assign the policies to the 
     * assets. The rule is that user needs to have at least member edit 
     * permission on the policies to be assigned. If any policies fail this
     * test, a BaseTeamsException is thrown.
     * 
     * On the unassign side, policies without member edit permission that are
     * removed only cause a warning to be logged.
     */
    private void performPermissionsCheck(
        TaskRequest request, 
        SecuritySession session,
        AssetIdMap existingAssignmentsMap) throws BaseTeamsException {
        
        log.debug("Retrieving member editable policies...");
        
        TaskResult res = new RetrieveMemberEditableSecurityPoliciesTask().execute(request, session);
        
        log.debug("Policies retrieved.");
        SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[])res.getResultObject();
        
        // The set drops duplicate requested ids, so each forbidden id is reported once.
        HashSet policyIdAssignmentSet = new HashSet(Arrays.asList(_idsOfPoliciesToAssign));
        
        Set memberEditableIdSet;
        if(
            memberEditablePolicies == null ||
            memberEditablePolicies.length == 0) {
            
            //This is not necessarily an error condition as long as no
            //policies to assign require member edit permission.
            memberEditableIdSet = Collections.EMPTY_SET; 
            
        }
        else {
            
            // A load factor of 1.0 with capacity equal to the policy count avoids resizing while
            // filling.
            memberEditableIdSet = new HashSet(memberEditablePolicies.length, 1.0F);
            
            for (int i = 0; i < memberEditablePolicies.length; i++) {
                
                memberEditableIdSet.add(memberEditablePolicies[i].getId());
                
            }
        }
        
        //We'll be comparing this list against the member editable ids. If no 
        //ids, then matches will obviously not be found. This needs to be a list
        //so that we can afterward remove items from the list.
        List nonMemberEditableIdList = new LinkedList(policyIdAssignmentSet);
        // What remains are the requested ids the user cannot edit; an empty list means every
        // requested policy is allowed.
        nonMemberEditableIdList.removeAll(memberEditableIdSet);
        
        //If replacing existing assignments, policies without member edit
        //permission may only be kept on assets that already have them.
        if(_replaceAllExistingPolicyAssignments) {
            
            performAssetLevelPermissionCheck(
                existingAssignmentsMap,
                policyIdAssignmentSet,
                nonMemberEditableIdList,
                memberEditableIdSet);
            
        }
        else if(!nonMemberEditableIdList.isEmpty()) {
            
            //Since we're not replacing, they can't be changing existing 
            //assignments - they are only adding. But they can't add any that do
            //not allow membership based editing.
            BaseTeamsException bte = new BaseTeamsException(
                "ComponentMsg393220",
                "Cannot apply a security policy for which you do not have permission.");
            
            // Lists every forbidden requested id, not just the first one.
            bte.setIdsOfFailedUnits((TeamsNumberIdentifier[])
                nonMemberEditableIdList.toArray(new TeamsNumberIdentifier[nonMemberEditableIdList.size()]));
            
            throw bte;
        }          
    
    }
    
    
    
    /**
     * Under replace, a non-editable requested policy is allowed only on assets that already hold
     * it. Throws on the first asset and policy that fail.
     */
    private void performAssetLevelPermissionCheck(
        AssetIdMap existingAssignmentsMap, 
        HashSet policyIdAssignmentSet, 
        List nonMemberEditableIdList, 
        Set memberEditableIdSet) throws BaseTeamsException {
        
        AssetIdentifier[] assetIds = super.getAssetIds();
        
        boolean debug = log.isDebugEnabled();
        
        int assetIdx, policyIdx;
        
        //For each asset, we have to see if we find all of the non 
        //member-editable policies in the existing policies. If not, the
        //assignment is refused.
        for(assetIdx = 0; assetIdx < assetIds.length; assetIdx++) {
            
            if(debug) {
                
                log.debug("Checking asset "+assetIds[assetIdx]);
                
            }
            
            //The existing policies may be null, so we log a warning and
            //proceed instead of throwing NPE.
            SecurityPolicy[] existingPolicies = (SecurityPolicy[])existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[assetIdx]);
            
            // An asset with no existing policies is only warned about; the check below then
            // refuses any non-editable policy for it.
            if(existingPolicies == null) {
            	//Should have something. We'll report it, but won't make a big fuss.
                if(log.isWarnEnabled()) {
                    
                    log.warn("Asset "+assetIds[assetIdx]+" has no existing security policies");
                    
                }
            }
            else{
	            //Merely log a warning when an existing policy is removed which the current user 
	            //lacks membership edit permission for.
	            for(policyIdx = 0; policyIdx < existingPolicies.length; policyIdx++) {
	                
	                TeamsNumberIdentifier pId = existingPolicies[policyIdx].getId();
	                
	                // A held policy that is neither requested nor editable survives the replace,
	                // because removal skips it; it is only logged.
	                if(     !policyIdAssignmentSet.contains(pId) &&
	                        !memberEditableIdSet.contains(pId)) {
	                    
	                    String msg = new StringBuffer(100).append("Security policy ").
	                        append(pId.toString()).
	                        append(" cannot be removed from asset ").
	                        append(assetIds[assetIdx]).
	                        append("because it does not have edit membership permission").toString();   
	                    
	                    log.warn(msg);
	                    
	                }
	            }
            }
            
            //Optimization to avoid investigating each of the pending id 
            //assignments if all assignments have been granted.
            if(            		
                !nonMemberEditableIdList.isEmpty()) {
                
                //At this point there's no way to know that there won't be
                //existing policies beyond the assignment policies, so we can't
                //check for non-equal counts here.
                
                //Find any of the nonMemberEditable policies in the security
                //policies.
                Iterator ids = nonMemberEditableIdList.iterator();
                
                while(ids.hasNext()) {
                    
                    TeamsNumberIdentifier id = (TeamsNumberIdentifier)ids.next();
                    
                    boolean foundPolicy = false;
                    
                    for(policyIdx = 0; existingPolicies != null && policyIdx < existingPolicies.length; policyIdx++) {
                        
                        if(id.equals(existingPolicies[policyIdx].getId())) {
                            // Checks ids only; no count comparison, since an asset may hold
                            // policies beyond the requested ones.
                            foundPolicy = true;
                            break;
                        }
                        
                    }
                    
                    if(!foundPolicy) {
                        
                        //Uh-oh, found one!
                        String msg = new StringBuffer(100).append("Security policy ").
                            append(id.toString()).
                            append(" cannot be assigned to asset ").
                            append(assetIds[assetIdx]).
                            append("because it does not have edit membership permission").toString();
                        
                        log.warn(msg);
                        
                        //Throw exception immediately for the first invalid id.
                        BaseTeamsException bte = new BaseTeamsException(
                            "ComponentMsg393220",
                            msg,
                            id);
                        
                        bte.setErrorCode(ErrorCode.SECURITY.SECURITY_PERMISSION_DENIED_FOR_POLICY);
                        throw bte;
                        
                    }
                    
                }
                
            }
        }
    }
    
    /**
     * Unassigns only policies the user can member-edit; any others stay on the asset even in
     * replace mode.
     */
    private void removeAllExistingPolicyAssignments(
        TaskRequest request,
        AssetIdMap existingAssignmentsMap,
        SecuritySession session, 
        StorageContext context) throws BaseTeamsException {
        
        log.trace(">>removeAllExistingPolicyAssignments()");
        
        //Retrieve member editable policies.
        TaskResult res = new RetrieveMemberEditableSecurityPoliciesTask().execute(request, session);
        
        log.debug("Member editable security policies retrieved.");
        
        SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[])
        							res.getResultObject();
        Set memberEditableIdSet;
        
        if(
            memberEditablePolicies == null ||
            memberEditablePolicies.length == 0) {
            
            memberEditableIdSet = Collections.EMPTY_SET; 
            
        }
        else {
            
            memberEditableIdSet = new HashSet(memberEditablePolicies.length, 1.0F);
            
            for (int i = 0; i < memberEditablePolicies.length; i++) {
                
                memberEditableIdSet.add(memberEditablePolicies[i].getId());
                
            }
        }
                
        // Keyed by asset, each value a list of policy ids; assets with no existing policies get no
        // entry.
        AssetIdMap removalMap = new AssetIdMap(existingAssignmentsMap.size());
        
        /*
         * Set may not have same logical order as asset id array that was 
         * passed in, but that's ok. It just means that assignments for each
         * asset id may be processed in a different order.
         */
        Iterator assetIds = existingAssignmentsMap.getAssetIdSet().iterator();
        
        while(assetIds.hasNext()) {
            
            AssetIdentifier assetId = (AssetIdentifier)assetIds.next();
            SecurityPolicy[] policies = (SecurityPolicy[])
                    existingAssignmentsMap.getAssociatedObjectForAssetId(assetId);
            
            if(policies != null && policies.length > 0) {
                
                //Creating a list to store policy ids.
                ArrayList policyIdList = new ArrayList(policies.length);
                
                for (int i = 0; i < policies.length; i++) {
                    //If the user doesn't have an implied permission on a policy
                    //then they cannot remove any assignment for it.
                    if(memberEditableIdSet != null
                            && memberEditableIdSet.contains(policies[i].
                                    getId())) {
                        
                        policyIdList.add(policies[i].getId());
                        
                    }
                }
                // An asset whose policies are all non-editable still gets an entry, with an empty
                // list.
                removalMap.putAssetIdAndAssociatedObject(assetId, policyIdList);
            }
        }

        _removedPolicyIdsMap = removalMap;
        
        SecurityPolicyEntityStorageManager.getInstance()
        .unassignPoliciesFromEntities(removalMap, session, context);
   
        log.trace("<<removeAllExistingPolicyAssignments()");
    }

    
    /**
     * Returns a map from asset to the requested policy ids it lacks. Example: request {1,2}, asset
     * holds {2} gives [1]; assets needing nothing are left out.
     */
    private AssetIdMap buildAssignmentsToSaveMap(
        AssetIdMap existingAssignmentsMap,
        TeamsNumberIdentifier[] idsOfPoliciesToAssign) {
        
        log.trace(">>buildAssignmentsToSaveMap()");
        
        boolean debug = log.isDebugEnabled();
        
        AssetIdMap newAssignmentsMap = new AssetIdMap(existingAssignmentsMap.size());
                
        //Examine the assets...
        AssetIdentifier[] assetIds = super.getAssetIds();
        
        int assetIdx, pIdx;
        
        for(assetIdx = 0; assetIdx < assetIds.length; assetIdx++) {
            
            if(debug) {
                
                log.debug("Processing asset "+assetIds[assetIdx]);
                
            }
            //Create a list to hold all assignments to apply to this asset.
            List policyIdsToAssignList = new ArrayList(idsOfPoliciesToAssign.length);

            //Get the currently assigned policies for this asset.
            SecurityPolicy[] assignedPolicies = (SecurityPolicy[])
                existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[assetIdx]);
                        
            //Now go through each desired policy to assign...
            for (pIdx = 0; pIdx < idsOfPoliciesToAssign.length; pIdx++) {
                
                if(debug) {
                    
                    log.debug("Evaluating policy with id "+idsOfPoliciesToAssign[pIdx]);
                    
                }
                
                //If it doesn't exist in the currently assigned policies, add it 
                //as a pending assignment.
                if(!isPolicyIdInPolicyArray(assignedPolicies, idsOfPoliciesToAssign[pIdx])) {
                    
                    policyIdsToAssignList.add(idsOfPoliciesToAssign[pIdx]);
                    
                    if(debug) {
                        
                        log.debug("Policy added");
                        
                    }
                }
                else if(debug) {
                    
                    log.debug("Policy already assigned.");
                    
                }
            }
            
            if(!policyIdsToAssignList.isEmpty()) {
                
                //Associate the list with the asset id.
                newAssignmentsMap.putAssetIdAndAssociatedObject(assetIds[assetIdx], 
                        policyIdsToAssignList);
            }
                        
        }
              
        log.trace("<<buildAssignmentsToSaveMap()");
        
        return newAssignmentsMap;
    }
    
    /*
     * Linear search used here because the policy arrays will almost never have
     * a large number of elements.
     */
    private boolean isPolicyIdInPolicyArray(SecurityPolicy[] policies, TeamsNumberIdentifier policyId) {
        
        // A null array counts as no policies, so every id is treated as unassigned.
        if(policies != null) {
            for (int i = 0; i < policies.length; i++) {
                
                if(policyId.equals(policies[i].getId())) {
                    
                    return true;
                    
                }
            }
        }
        
        return false;
    }
    
    /**
     * Rejects null or empty input, but the field is assigned before the check, so it holds the bad
     * value when the exception is thrown.
     */
    public void setIdsOfPoliciesToAssign(TeamsNumberIdentifier[] idsOfPoliciesToAssign) {
        this._idsOfPoliciesToAssign = idsOfPoliciesToAssign;
        
        if(_idsOfPoliciesToAssign == null || _idsOfPoliciesToAssign.length == 0) {
            
            throw new IllegalArgumentException("Cannot set null/empty value for idsOfPoliciesToAssign argument.");
        
        }
    }
  
    public void setReplaceAllExistingPolicyAssignments(boolean replaceAllExistingPolicyAssignments) {
        this._replaceAllExistingPolicyAssignments = replaceAllExistingPolicyAssignments;
    }
    
    /**
	 * Logs audit records for the saved assignments.
	 */
    private void storeAuditRecords(
        AssetIdMap assetMap,
        TaskRequest request,
        SecuritySession session) throws BaseTeamsException {
        
        SecurityPolicyIdMap securityPolicyAssetMap = 
            new SecurityPolicyIdMap(assetMap);
        
        // Records the saved assignments under the "AddAsset" action, keyed through a policy-id map
        // built from the asset map.
        AssetSecurityLogMessage msg = 
            new AssetSecurityLogMessage(
                "AddAsset",
                securityPolicyAssetMap);
        
        ServerLog.log(msg, request.getStorageContext(), session);
    }

    
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
    	
    	super.validateRequestAndParameters(request, session);
    		        
        // Checked again at execution time in case the field was changed after construction.
        if(_idsOfPoliciesToAssign == null || _idsOfPoliciesToAssign.length == 0) {
        	
        	throw new BaseTeamsException("ComponentMsg65540", "No policies specified");
        	
        }
		
	}
    
    protected void validateAssetsAreInDeletedState(
            AssetEntity[] assets,
            SecuritySession session) throws BaseTeamsException {

            log.trace(">>validateAssetsAreInDeletedState()");

            for (int i = 0; i < assets.length; i++) {
                // Compared case-insensitively; a null content state would throw before any check
                // is made.
                if (assets[i].getAsset().getContentState().equalsIgnoreCase(
                		"DELETED")) {
                    StringBuilder buf = new StringBuilder(
                                            "Operation requires asset not to be in deleted state.")
                            .append(" Asset ")
                            .append(
                                    assets[i].getEntityId())
                            .append(" is in deleted state.");
                    // Stops at the first deleted asset, before any assignment is read or written.
                    throw new BaseTeamsException("message.error.asset.delete.deleted",
                        buf.toString(), assets[i].getAsset().getAssetId());
                }
            }
            log.trace("<<validateAssetsAreInDeletedState()");
        }

}
