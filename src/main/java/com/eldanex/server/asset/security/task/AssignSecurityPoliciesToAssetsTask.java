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
import com.eldanex.server.security.task.RetrieveAssetViewableSecurityPolicyListTask;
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
 *	Assigns security polic(ies) to specified asset(s).
 */
public final class AssignSecurityPoliciesToAssetsTask extends AssetTask {

	/** logger */
	private static final Log log = LogFactory.getLog(AssignSecurityPoliciesToAssetsTask.class);

	/**	ids of security policies to be assigned to given assets */
	private TeamsNumberIdentifier[] _idsOfPoliciesToAssign;

	/**	true iff any existing policy assignments should be removed before
 *	assignments are assigned  */
	private boolean _replaceAllExistingPolicyAssignments;
	private AssetIdMap _removedPolicyIdsMap;



	/** Constructor
	 * @param id */
	public AssignSecurityPoliciesToAssetsTask(AssetIdentifier id,
	                                          TeamsNumberIdentifier[] idsOfPoliciesToAssign,
 boolean replaceAllExistingPolicyAssignments) {
		super(id);
		setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
		setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);
	}


	/** Constructor
	 * @param ids */
	public AssignSecurityPoliciesToAssetsTask(AssetIdentifier[] ids,
	                                          TeamsNumberIdentifier[] idsOfPoliciesToAssign,
 boolean replaceAllExistingPolicyAssignments) {
		super(ids);
		setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
		setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);
	}


	/** Constructor
	 * @param assets */
	public AssignSecurityPoliciesToAssetsTask(AssetEntity[] assets,
	                                          TeamsNumberIdentifier[] idsOfPoliciesToAssign,
 boolean replaceAllExistingPolicyAssignments) {
		super(assets);
		setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
		setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);
	}


	/** Constructor
	 * @param assets */
	public AssignSecurityPoliciesToAssetsTask(List<AssetEntity> assets,
	                                          TeamsNumberIdentifier[] idsOfPoliciesToAssign,
 boolean replaceAllExistingPolicyAssignments) {
		super(assets);
		setIdsOfPoliciesToAssign(idsOfPoliciesToAssign);
		setReplaceAllExistingPolicyAssignments(replaceAllExistingPolicyAssignments);
	}


	/**
	 * Order matters: assets are loaded, checked as locked and not deleted, then existing
	 * assignments are read, permissions checked, old assignments optionally removed, and only then
	 * are new assignments saved, audited and announced.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException {
		log.trace(">>executeTask()");

		//Load the assets and perform common validation.
		super.loadAssetsAndSetAssetIds(request, true, session);
		AssetEntity[] assets = super.getAssets();
		super.validateAssetsAreLocked(assets, session);
		this.validateAssetsAreNotInDeletedState(assets, session);

		//Fetch the existing assignments.
		TaskResult retrieveResult = new RetrieveSecurityPoliciesForAssetsTask(assets).execute(
		         request,
		         session);
		if (!retrieveResult.isResultSuccessful()) {
			throw new BaseTeamsException(
			         "message.error.default",
			         "Unable to retrieve security policies for assets");
		}

		AssetIdMap existingAssignmentsMap = (AssetIdMap) retrieveResult.getResultObject();
		// Snapshot of the current policy ids per asset, taken before the replace step clears
		// existingAssignmentsMap, because the changed-event for replace mode needs the old ids
		// after they are gone.
		Map<TeamsIdentifier, List<TeamsNumberIdentifier>> tempExistingAssignmentsMap = new HashMap();
		for (Object entry : existingAssignmentsMap.asMap().entrySet()) {
			TeamsIdentifier teamsId = ((Map.Entry<TeamsIdentifier, SecurityPolicy[]>) entry).getKey();
			SecurityPolicy[] securityPolicies = ((Map.Entry<TeamsIdentifier, SecurityPolicy[]>) entry).getValue();
			for (SecurityPolicy sp : securityPolicies) {
				if (tempExistingAssignmentsMap.get(teamsId) == null) {
					tempExistingAssignmentsMap.put(teamsId, new ArrayList());
				}
				tempExistingAssignmentsMap.get(teamsId).add(sp.getId());
			}
		}

		//Validate permissions
		this.validatePermissions(request, session, existingAssignmentsMap);

		//Unassign any existing assignments if necessary.
		if (_replaceAllExistingPolicyAssignments) {
			log.debug("Clearing existing assignments...");
			// Runs after validatePermissions, so a denied request throws before anything is
			// unassigned.
			removeAllExistingPolicyAssignments(
			         request,
			         existingAssignmentsMap,
			         session,
			         request.getStorageContext());
			// Cleared so buildAssignmentsToSaveMap treats every requested policy as unassigned and
			// saves the full requested set for each asset.
			existingAssignmentsMap.clear();
		}

		//Store the assignments that have yet to be made.
		AssetIdMap assignmentsToSaveMap = buildAssignmentsToSaveMap(
		         existingAssignmentsMap,
		         _idsOfPoliciesToAssign);

		//Save assignments
		if (!assignmentsToSaveMap.isEmpty()) {
			log.debug("Saving assignments...");

			SecurityPolicyEntityStorageManager.getInstance().assignPoliciesToEntities(
			         assignmentsToSaveMap,
			         session,
			         request.getStorageContext());

			//Log the change.
			storeAuditRecords(assignmentsToSaveMap, request, session);

			//Send an event that the assigned Security Policies
			//have been modified on an asset.
			if ((!request.isEventSendingSuppressed())
			        ) {

				for (AssetEntity asset : assets) {
					// Assets whose content type is SHORTCUT get no changed-event; a null content
					// type still gets one.
					if (asset.getAsset().getContentType() == null || !"SHORTCUT".equals(asset.getAsset().getContentType())) {

						// Null when every requested policy was already on this asset, because
						// buildAssignmentsToSaveMap adds no entry for such assets.
						List<TeamsNumberIdentifier> policyIdsAdded = (List) assignmentsToSaveMap.getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
						if (_replaceAllExistingPolicyAssignments) {
							// Event diff for replace mode, per asset: added = new ids not in the
							// old set, removed = ids unassigned by the clear not in the new set.
							// Example: old {1,2}, saved {2,3} gives added {3}, removed {1}. Both
							// lists are copies, so the subtraction never alters the snapshot map.
							List<TeamsNumberIdentifier> existingPolicy = tempExistingAssignmentsMap.get(asset.getAsset().getAssetId());
							List<TeamsNumberIdentifier> removedPolicy = (List) _removedPolicyIdsMap.getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
							//Work on copies so the existing temp map is not emptied by the subtraction.
							List<TeamsNumberIdentifier> tempExistingPolicy = new ArrayList();
							List<TeamsNumberIdentifier> tempPolicyIdsAdded = new ArrayList();
							if (removedPolicy != null) {
								tempExistingPolicy.addAll(removedPolicy);
							}
							if (policyIdsAdded != null) {
								tempPolicyIdsAdded.addAll(policyIdsAdded);
								if (existingPolicy != null) {
									tempPolicyIdsAdded.removeAll(existingPolicy);
								}
								tempExistingPolicy.removeAll(policyIdsAdded);
							}
							ModifyAssetSecurityPolicyEventUtil.sendAssetSecurityPolicyChangedEvent(
							         asset.getAsset(),
							         tempPolicyIdsAdded,
							         tempExistingPolicy,
							         session);

						} else if (policyIdsAdded != null) {
							// Add-only mode: nothing is removed, so the removed list is empty, and
							// assets with nothing new get no event.
							ModifyAssetSecurityPolicyEventUtil.sendAssetSecurityPolicyChangedEvent(
							         asset.getAsset(),
							         policyIdsAdded,
							         new ArrayList(),
							         session);
						}
					}
				}

			}

			log.debug("Assignments saved.");
		} else {
			log.info("No assignments to save - assuming they are all already assigned.");
		}

		log.trace("<<executeTask()");
		return new TaskResult();
	}


	/** Ensures that the user has permissions to access db data [units/structure or
	 * all] related to this task. If the user lacks permissions an exception will be
	 * thrown.
	 * @param request
	 * @param session
	 * @param existingAssignmentsMap
	 * @throws BaseTeamsException
	 */
	private void validatePermissions(
	        TaskRequest request,
	        SecuritySession session,
	        AssetIdMap existingAssignmentsMap)
	        throws BaseTeamsException {
		log.trace(">>validatePermissions()");

		if (!request.isPermissionsCheckingSuppressed()) {
			if (!session.isSystemAdministrator()) {
				//Check for asset "permission"--
				super.validateAssetsHavePermission("text.securityPolicy.permission.MembershipEditPermission");

				//Edit membership permission check on policy.
				performPermissionsCheck(request, session, existingAssignmentsMap);

			} else {
				log.debug("User is system admin - not performing permissions check.");
			}
		} else {
			log.debug("Suppressing permissions checking.");
		}

		log.trace("<<validatePermissions()");
	}


	/**
	 * Check if current user have edit membership permission on all
	 * security policies to be assigned.
	 * @param request
	 * @param session
	 * @param existingAssignmentsMap
	 * @throws BaseTeamsException
	 */
	private void performPermissionsCheck(
	        TaskRequest request,
	        SecuritySession session,
	        AssetIdMap existingAssignmentsMap)
	        throws BaseTeamsException {
		//Do the permissions check--
		//What policies are "membership editable" by the current user?
		log.debug("Retrieving member editable policies...");
		TaskResult res = new RetrieveMemberEditableSecurityPoliciesTask().execute(
		         request,
		         session);
		log.debug("Policies retrieved.");
		SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[]) res.getResultObject();

		//Convert to a set based list.
		HashSet policyIdAssignmentSet = new HashSet(Arrays.asList(_idsOfPoliciesToAssign));

		Set memberEditableIdSet;
		if (memberEditablePolicies == null || memberEditablePolicies.length == 0) {
			memberEditableIdSet = Collections.EMPTY_SET;
		} else {
			memberEditableIdSet = new HashSet(memberEditablePolicies.length, 1.0f);
			for (int i = 0; i < memberEditablePolicies.length; i++) {
				memberEditableIdSet.add(memberEditablePolicies[i].getId());
			}
		}

		//What is not member editable?
		List nonMemberEditableIdList = new LinkedList(policyIdAssignmentSet);
		nonMemberEditableIdList.removeAll(memberEditableIdSet);

		log.debug("Retrieving policies with view permission...");
		TaskResult resViewable = new RetrieveAssetViewableSecurityPolicyListTask().execute(
		         request,
		         session);
		log.debug("Viewable Policies retrieved.");

		// Casting the result of List.toArray() to SecurityPolicy[] only works if the list returns
		// an array of that runtime type; a plain Object[] would throw ClassCastException.
		SecurityPolicy[] viewablePolicies = (SecurityPolicy[]) ((List) resViewable.getResultObject()).toArray(new SecurityPolicy[0]);

		Set viewableIdSet;
		if (viewablePolicies == null || viewablePolicies.length == 0) {
			viewableIdSet = Collections.EMPTY_SET;
		} else {
			viewableIdSet = new HashSet(viewablePolicies.length, 1.0f);
			for (int i = 0; i < viewablePolicies.length; i++) {
				viewableIdSet.add(viewablePolicies[i].getId());
			}
		}

		//What is not viewable?
		List nonViewableIdList = new LinkedList(policyIdAssignmentSet);
		nonViewableIdList.removeAll(viewableIdSet);

		boolean canPolicyBeApplied;
		// Both non-empty branches set false, so any requested policy that is not viewable blocks
		// the request.
		if (nonViewableIdList.isEmpty()) {
			//All policies to be assigned are viewable.
			canPolicyBeApplied = true;
		} else if (nonViewableIdList.size() == _idsOfPoliciesToAssign.length) {
			//All policies to be assigned are missing viewability.
			canPolicyBeApplied = false;
		} else {
			//Some to be assigned are viewable, some are not.
			canPolicyBeApplied = false;
		}

		// In replace mode a request may include policies the user cannot edit only if each one is
		// already on every asset (checked per asset below); view permission on every requested
		// policy is also required. Without replace, every requested policy must be member
		// editable, and view permission is not checked.
		if (_replaceAllExistingPolicyAssignments) {
			performAssetLevelPermissionCheck(
			         existingAssignmentsMap,
			         policyIdAssignmentSet,
			         nonMemberEditableIdList,
			         memberEditableIdSet);

			// If have view permission issue, report it.
			if (!canPolicyBeApplied) {
				BaseTeamsException bte = new BaseTeamsException(
				         "ComponentMsg393220",
				         "Cannot apply a security policy for which you do not have view permission.");
				bte.setIdsOfFailedUnits((TeamsNumberIdentifier[]) nonViewableIdList.toArray(new TeamsNumberIdentifier[nonViewableIdList.size()]));
				throw bte;
			}

		} else if (!nonMemberEditableIdList.isEmpty()) {
			BaseTeamsException bte = new BaseTeamsException(
			         "ComponentMsg393220",
			         "Cannot apply a security policy for which you do not have edit membership permission.");
			bte.setIdsOfFailedUnits((TeamsNumberIdentifier[]) nonMemberEditableIdList.toArray(new TeamsNumberIdentifier[nonMemberEditableIdList.size()]));
			throw bte;
		}
	}

	/**
	 * @param existingAssignmentsMap
	 * @param policyIdAssignmentSet
	 * @param nonMemberEditableIdList
	 * @param memberEditableIdSet
	 */
	private void performAssetLevelPermissionCheck(
	        AssetIdMap existingAssignmentsMap,
	        HashSet policyIdAssignmentSet,
	        List nonMemberEditableIdList,
	        Set memberEditableIdSet)
	        throws BaseTeamsException {
		//Asset-level check.
		AssetIdentifier[] assetIds = super.getAssetIds();
		boolean debug = log.isDebugEnabled();
		for (int assetIdx = 0; assetIdx < assetIds.length; assetIdx++) {
			if (debug) {
				log.debug("Checking asset " + assetIds[assetIdx]);
			}

			SecurityPolicy[] existingPolicies = (SecurityPolicy[]) existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[assetIdx]);
			// An asset with no existing policies still goes through the check below, so every
			// non-editable requested policy fails on it.
			if (existingPolicies == null) {
				if (log.isWarnEnabled()) {
					log.warn("Asset " + assetIds[assetIdx] + " has no existing security policies");
				}
			} else {

				//For every policy id --
				for (int policyIdx = 0; policyIdx < existingPolicies.length; policyIdx++) {

					TeamsNumberIdentifier pId = existingPolicies[policyIdx].getId();

					//if the policy is not in the assignment set --
					if (!policyIdAssignmentSet.contains(pId)) {

						//ensure the user can edit this policy. --
						if (!memberEditableIdSet.contains(pId)) {
							//cannot remove policies from an asset
							//if you cannot edit the policy
							String msg = new StringBuffer(100).append(
							         "Security policy ").append(pId.toString()).append(
							         " cannot be removed from asset ").append(assetIds[assetIdx]).append(
							         " because it does not have edit membership permission").toString();
							log.warn(msg);

						} //end if

					} //end if

				} //end for

			} //end else

			//Check if we have non-edittable policies which are already
			//assigned to the asset.

			if (!nonMemberEditableIdList.isEmpty()) {
				Iterator ids = nonMemberEditableIdList.iterator();
				while (ids.hasNext()) {
					TeamsNumberIdentifier id = (TeamsNumberIdentifier) ids.next();
					//For every non-editable policy id --

					boolean foundPolicy = false;
					for (int policyIdx = 0; existingPolicies != null && policyIdx < existingPolicies.length; policyIdx++) {
						//Is the existing policy in our non-edittable policy list?

						if (id.equals(existingPolicies[policyIdx].getId())) {
							foundPolicy = true;
							break;
						}
					}

					if (!foundPolicy) {
						String msg = new StringBuffer(100).append(
						         "Security policy ").append(id.toString()).append(
						         " cannot be assigned to asset ").append(assetIds[assetIdx]).append(
						         " because it does not have edit membership permission").toString();
						log.warn(msg);
						BaseTeamsException bte = new BaseTeamsException(
						         "ComponentMsg393220",
						         msg,
						         id);
						bte.setErrorCode(ErrorCode.SECURITY.SECURITY_PERMISSION_DENIED_FOR_POLICY);
						throw bte;

					} //end if

				} //end while

			} //end if

		} //end for
	}


	/**	Removes all existing policy assignments from the given AssetIdentifier
	* array.
	*
	* If an existing assignment is to a security policy which the user can edit
	* membership on, it will be removed.
	*
	* Should an asset have assignments both the current user can and can't edit,
	* all assignments belonging to policy(ies) the user can edit for any given asset
	* will be removed.
	*
	* Assets which have no existing policy assignments to security policies the
	* user can edit will not be affected.
	*
	* @param request
	* @param existingAssignmentsMap
	* @param session
	* @param context
	* @throws BaseTeamsException
	*/
	private void removeAllExistingPolicyAssignments(
	        TaskRequest request,
	        AssetIdMap existingAssignmentsMap,
	        SecuritySession session,
	        StorageContext context)
	        throws BaseTeamsException {
		log.trace(">>removeAllExistingPolicyAssignments()");

		//What policies can this user edit membership on?
		TaskResult res = new RetrieveMemberEditableSecurityPoliciesTask().execute(
		         request,
		         session);
		log.debug("Member editable security policies retrieved.");
		SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[]) res.getResultObject();

		//Convert to a Set of policy ids we can use contains() with.
		Set memberEditableIdSet;
		if (memberEditablePolicies == null || memberEditablePolicies.length == 0) {
			memberEditableIdSet = Collections.EMPTY_SET;
		} else {
			memberEditableIdSet = new HashSet(memberEditablePolicies.length, 1.0f);
			for (int i = 0; i < memberEditablePolicies.length; i++) {
				memberEditableIdSet.add(memberEditablePolicies[i].getId());
			}
		}

		//Make a map for all policies that are editable that are assigned,
		//sized for one entry per asset.
		AssetIdMap removalMap = new AssetIdMap(existingAssignmentsMap.size());

		//For all existing assignments --
		Iterator assetIds = existingAssignmentsMap.getAssetIdSet().iterator();

		while (assetIds.hasNext()) {
			AssetIdentifier assetId = (AssetIdentifier) assetIds.next();
			SecurityPolicy[] policies = (SecurityPolicy[]) existingAssignmentsMap.getAssociatedObjectForAssetId(assetId);

			// Assets with no policies get no entry in the removal map.
			if (policies != null && policies.length > 0) {
				//n.b. -- it is very possible that not all of them are going to have to have their
				//policies deleted.

				//Filter out only policy ids there's membership permission on.

				ArrayList policyIdList = new ArrayList(policies.length);

				// Only editable policies are queued for removal; the rest stay assigned. An asset
				// may be entered with an empty list when none of its policies are editable.
				for (int i = 0; i < policies.length; i++) {
					//If the user can edit membership on this policy --
					if (memberEditableIdSet != null
					        && memberEditableIdSet.contains(policies[i].getId())) {
						//Add it to the list of policies that need to be deleted for this asset.
						policyIdList.add(policies[i].getId());
					}
				}

				//Add this asset id and the list of policies to the removal map.
				removalMap.putAssetIdAndAssociatedObject(assetId, policyIdList);
			}
		}

		_removedPolicyIdsMap = removalMap;

		//Remove the aforementioned policy assignments --
		SecurityPolicyEntityStorageManager.getInstance().unassignPoliciesFromEntities(
		         removalMap,
		         session,
		         context);

		log.trace("<<removeAllExistingPolicyAssignments()");
	}


	/** Return an AssetIdMap containing, for each asset, the list of policy ids
	* to assign that are not yet assigned to it.
	*
	* @param existingAssignmentsMap
	* @param idsOfPoliciesToAssign
	* @return
	*/
	private AssetIdMap buildAssignmentsToSaveMap(
	        AssetIdMap existingAssignmentsMap,
	        TeamsNumberIdentifier[] idsOfPoliciesToAssign) {
		log.trace(">>buildAssignmentsToSaveMap()");

		boolean debug = log.isDebugEnabled();

		AssetIdMap newAssignmentsMap = new AssetIdMap(existingAssignmentsMap.size());

		//For every asset --
		AssetIdentifier[] assetIds = super.getAssetIds();
		for (int assetIdx = 0; assetIdx < assetIds.length; assetIdx++) {
			if (debug) {
				log.debug("Processing asset " + assetIds[assetIdx]);
			}

			//For every policy to be assigned --
			ArrayList policyIdsToAssignList = new ArrayList(idsOfPoliciesToAssign.length);

			SecurityPolicy[] assignedPolicies = (SecurityPolicy[]) existingAssignmentsMap.getAssociatedObjectForAssetId(assetIds[assetIdx]);

			for (int pIdx = 0; pIdx < idsOfPoliciesToAssign.length; pIdx++) {
				if (debug) {
					log.debug("Evaluating policy with id " + idsOfPoliciesToAssign[pIdx]);
				}

				// Comparison uses equals on the ids, so a policy already on the asset is not saved
				// a second time.
				if (!isPolicyIdInPolicyArray(assignedPolicies, idsOfPoliciesToAssign[pIdx])) {
					//Add that id to the list.
					policyIdsToAssignList.add(idsOfPoliciesToAssign[pIdx]);
					if (debug) {
						log.debug("Policy added");
					}
				} else {
					if (debug) {
						log.debug("Policy already assigned.");
					}
				}
			}

			if (!policyIdsToAssignList.isEmpty()) {
				//Finally, add the asset id and the list into the map.
				newAssignmentsMap.putAssetIdAndAssociatedObject(assetIds[assetIdx], policyIdsToAssignList);
			}
		}

		log.trace("<<buildAssignmentsToSaveMap()");
		return newAssignmentsMap;
	}


	/** Helper method
	 * @param policies
	 * @param policyId
	 * @return
	 */
	private boolean isPolicyIdInPolicyArray(SecurityPolicy[] policies, TeamsNumberIdentifier policyId) {
		if (policies != null) {
			for (int i = 0; i < policies.length; i++) {
				if (policyId.equals(policies[i].getId())) {
					return true;
				}
			}
		}

		return false;
	}


	/** Sets the security policy ids to assign.
	 * @param idsOfPoliciesToAssign
	 */
	public void setIdsOfPoliciesToAssign(TeamsNumberIdentifier[] idsOfPoliciesToAssign) {
		_idsOfPoliciesToAssign = idsOfPoliciesToAssign;
		if (_idsOfPoliciesToAssign == null ||
		        _idsOfPoliciesToAssign.length == 0) {
			throw new IllegalArgumentException("Cannot set null/empty value for idsOfPoliciesToAssign argument.");
		}
	}


	/** Sets whether existing assignments should be replaced or not.
	 * @param replaceAllExistingPolicyAssignments The replaceAllExistingPolicyAssignments to set.
	 */
	public void setReplaceAllExistingPolicyAssignments(boolean replaceAllExistingPolicyAssignments) {
		_replaceAllExistingPolicyAssignments = replaceAllExistingPolicyAssignments;
	}


	/**	Stores security policy assignment audit records.
	*
	* @param assetMap keyed by assetId, value is a list of policy ids
	* @param request
	* @param session
	* @throws BaseTeamsException
	*/
	private void storeAuditRecords(AssetIdMap assetMap, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		//Log action as being an add asset action.
		SecurityPolicyIdMap securityPolicyAssetMap = new SecurityPolicyIdMap(assetMap);
		AssetSecurityLogMessage msg = new AssetSecurityLogMessage("AddAsset", securityPolicyAssetMap);

		ServerLog.log(
		         msg,
		         request.getStorageContext(),
		         session);
	}


	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException {
		super.validateRequestAndParameters(request, session);

		if (_idsOfPoliciesToAssign == null || _idsOfPoliciesToAssign.length == 0) {
			throw new BaseTeamsException(
			         "ComponentMsg65540",
			         "No policies specified");
		}
	}

	/**
	 * Throws if any asset is in the deleted state, compared
	 * case-insensitively, and names the first such asset. A null content state causes a
	 * NullPointerException.
	 */
	protected void validateAssetsAreNotInDeletedState(AssetEntity[] assets, SecuritySession session)
	        throws BaseTeamsException {
		log.trace(">>validateAssetsAreNotInDeletedState()");
		for (int i = 0; i < assets.length; i++) {
			if (assets[i].getAsset().getContentState().equalsIgnoreCase(
			         "DELETED"
			         )) {
				StringBuilder buf = new StringBuilder(
				         "Operation requires asset not to be in deleted state.");
				buf.append(" Asset ").append(
				         assets[i].getEntityId()).append(
				         " is in deleted state.");
				throw new BaseTeamsException(
				         "message.error.asset.delete.deleted",
				         buf.toString(),
				         assets[i].getAsset().getAssetId());
			}

		}
		log.trace("<<validateAssetsAreNotInDeletedState()");
	}
}
