/*
 * Runs a review as a two-pass workflow step: the first execution creates a user review task,
 * records its ID and asset reference in the job context, and ends with STOP. A later execution,
 * recognised by the reviewStepInitiated context flag, fetches that task's approval data and ends
 * with COMPLETED. On that pass the task's approved, rejected and no-operation assets are published
 * under output keys that bean properties may rename. They are also merged into job-wide lists that
 * carry over between review rounds, and those lists are then pruned to the assets still in the
 * job's assetIds list. loadAssetActions must run before the action lists are checked, and both
 * passes call it.
 */
package com.weldero.server.job.step.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.AssetApprovalData;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.RetrieveAssetApprovalDataTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The review flag and type, createTask, the assetIdsStr field and the action-list getters and
 * setters are inherited from the parent step; this class decides when to create the task and how
 * to read back its results.
 */
public class ReviewStep extends UserStep {

	private static final Log log = LogFactory.getLog(ReviewStep.class);

	/**
	 * Filled by loadAssetActions from comma-separated bean properties; each stays null until its
	 * property is present, and keeps its old contents when a later call finds the property absent.
	 */
	private List<String> assetToolbarActions;
	private List<String> assetActions;

	/**
	 * Declares the step's settings: two optional multi-select inputs for action-bar and inline
	 * asset actions, a required review type whose only offered choice is SIMPLE, and six optional
	 * outputs. The parent's properties are added first. Each output's default is a braced context
	 * key, and at run time a bean property of the same name, if set, replaces the key the result
	 * is written under.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		super.initializeProperties(actionProperties);
		// Read back by loadAssetActions; results are fetched on the second pass only if this list
		// contains reviewInternal or the inline list contains approve or reject.
		ActionProperty taskAssetActions = new ActionProperty("actionBarAssetActions", "Choose action bar asset actions.", "Action bar asset actions", false, PropertyDataType.STRING,
				null, PropertyType.INPUT);
		taskAssetActions.setDisplayType(DisplayType.MULTI_SELECT);
		actionProperties.add(taskAssetActions);
		
		ActionProperty assetInlineActions = new ActionProperty("inlineAssetActions", "Choose inline asset actions.", "Inline asset actions", false, PropertyDataType.STRING,
				null, PropertyType.INPUT);
		assetInlineActions.setDisplayType(DisplayType.MULTI_SELECT);
		actionProperties.add(assetInlineActions);
		

		// The combo stores SIMPLE and shows the label Simple; the chosen value is handed to
		// setReviewType on the first pass.
		ActionProperty actionProperty = new ActionProperty("reviewType", "Review Type required to perform a review",
				"Review Type", true, PropertyDataType.STRING, null, PropertyType.INPUT);
		Map<Object, String> inputValues = new HashMap<Object, String>();
		inputValues.put("SIMPLE", "Simple");
		actionProperty.setInputValues(inputValues);
		actionProperty.setDisplayType(DisplayType.COMBO);
		actionProperties.add(actionProperty);

		// The list outputs and count outputs name where executeBaseStep writes each task's
		// results. Counts are Integer sizes; approved and rejected counts are 0 when their list is
		// null or empty, the no-operation count only when its list is null.
		ActionProperty approvedAssetsProperty = new ActionProperty("approvedAssets",
				"The job context that stores the IDs of the assets those are approved.", "Approved assets", false,
				PropertyDataType.STRING, "{approvedAssets}", PropertyType.OUTPUT);
		actionProperties.add(approvedAssetsProperty);

		ActionProperty rejectedAssetsProperty = new ActionProperty("rejectedAssets",
				"The job context that stores the IDs of the assets those are rejected.", "Rejected assets", false,
				PropertyDataType.STRING, "{rejectedAssets}", PropertyType.OUTPUT);
		actionProperties.add(rejectedAssetsProperty);

		ActionProperty noOperAssetsProperty = new ActionProperty("noOperationAssets",
				"The job context that stores the IDs of the assets those are not approved or rejected.",
				"No operation assets", false, PropertyDataType.STRING, "{noOperationAssets}", PropertyType.OUTPUT);
		actionProperties.add(noOperAssetsProperty);

		ActionProperty approvedAssetsCountPro = new ActionProperty("approvedAssetsCount",
				"The job context that stores the count of the approved assets.", "Approved assets count", false,
				PropertyDataType.STRING, "{approvedAssetsCount}", PropertyType.OUTPUT);
		actionProperties.add(approvedAssetsCountPro);

		ActionProperty rejectedAssetsCountPro = new ActionProperty("rejectedAssetsCount",
				"The job context that stores the count of the rejected assets.", "Rejected assets count", false,
				PropertyDataType.STRING, "{rejectedAssetsCount}", PropertyType.OUTPUT);
		actionProperties.add(rejectedAssetsCountPro);

		ActionProperty noOperAssetsCountProperty = new ActionProperty("noOperationAssetsCount",
				"The job context that stores the count of the assets those are not approved or rejected.",
				"No operation assets count", false, PropertyDataType.STRING, "{noOperationAssetsCount}",
				PropertyType.OUTPUT);
		actionProperties.add(noOperAssetsCountProperty);

	}

	/**
	 * Both passes go through here; the reviewStepInitiated flag in the job context tells them
	 * apart.
	 */
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, 
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeBaseStep().. ReviewStep");
		// Reads use the braced {name} form while writes use the bare name; a missing flag counts
		// as false, so a fresh job takes the task-creation path.
		Boolean reviewStepInitiated = (Boolean) getDataFromContext("{reviewStepInitiated}", jobContext);
		
		if (reviewStepInitiated != null && reviewStepInitiated) {
			// Cleared before any other work, so even if retrieval below throws, the next execution
			// creates a new task instead of reading results again.
			setDataToContext("reviewStepInitiated", new Boolean(false), jobContext);
			// Copies the user found under taskCompletedUser to the key named by the
			// taskCompletedUser bean property, defaulting to completedUser; a null user is copied
			// too.
			String taskCompletedUser = (String) getDataFromContext("{taskCompletedUser}", jobContext);
			String taskCompletedStr = null;
			if(getBeanProperties() != null){
				taskCompletedStr = getBeanProperties().get("taskCompletedUser");
			}
			if(taskCompletedStr == null){
				taskCompletedStr = "completedUser";
			}
			setDataToContext(taskCompletedStr, taskCompletedUser, jobContext);
			
			
			// Reloads the action lists so the check below sees the current configuration rather
			// than whatever an earlier call or setter left.
			loadAssetActions();
			// Matching is exact, so an entry keeping a space from the comma split does not count.
			// When no list qualifies, no result keys are written and the step still completes.
			if ((getAssetToolbarActions() != null && getAssetToolbarActions().contains("reviewInternal"))
					|| (getAssetActions() != null && (getAssetActions().contains("approve") || getAssetActions().contains("reject")))) {
				// The ID stored by the first pass; when it is missing nothing is fetched and the
				// step still completes.
				Long taskId = (Long) getDataFromContext("{taskId}", jobContext);
				if (taskId != null) {
					// A null result object skips all result writing.
					RetrieveAssetApprovalDataTask retrieveAssetApprovalDataTask = new RetrieveAssetApprovalDataTask(taskId);
                    AssetApprovalData assetApprovalData = retrieveAssetApprovalDataTask.execute(this.getTaskRequest(), 
                    		securitySession).getResultObject();
					if (assetApprovalData != null) {
						
						// Job-wide lists from earlier rounds, possibly null; they are changed in
						// place below and written back after pruning.
						ListContextWrapper<AssetIdentifier> approvedAssetsInJob = (ListContextWrapper<AssetIdentifier>) 
								getDataFromContext("{approvedAssetsInJob}",	jobContext);
						ListContextWrapper<AssetIdentifier> rejectedAssetsInJob = (ListContextWrapper<AssetIdentifier>) 
								getDataFromContext("{rejectedAssetsInJob}",	jobContext);
						ListContextWrapper<AssetIdentifier> noOperationAssetsInJob = (ListContextWrapper<AssetIdentifier>) 
								getDataFromContext("{noOperationAssetsInJob}",	jobContext);
						
						// The task's list is published under the approved output key with its size
						// as the count. Each approved asset is then added to the job-wide approved
						// list if absent and removed from the job-wide rejected and no-operation
						// lists. Example: job approved [A], rejected [B], this task approves B,
						// giving approved [A, B] and rejected [].
						if(assetApprovalData.getApprovedAssets() != null && assetApprovalData.getApprovedAssets().size() > 0){
							log.debug("Approved assets count in the task. Task id - " + taskId + " and Approved Count - " + assetApprovalData.getApprovedAssets().size());
							
							ListContextWrapper<AssetIdentifier> approvedAssets = new ListContextWrapper<AssetIdentifier>();
		                    approvedAssets.setListData(assetApprovalData.getApprovedAssets());
		                    // The bean property of the same name, when set, overrides the default
		                    // key; every output below repeats this lookup.
		                    setDataToContext((getBeanProperties().get("approvedAssets") == null)? "approvedAssets" : getBeanProperties().get("approvedAssets"), approvedAssets, jobContext);
                            setDataToContext((getBeanProperties().get("approvedAssetsCount") == null)? "approvedAssetsCount" : getBeanProperties().get("approvedAssetsCount"), 
                            		assetApprovalData.getApprovedAssets().size(), jobContext);
                            // A missing wrapper, or one holding null data, is replaced with an
                            // empty one so the loop can always add.
                            if(approvedAssetsInJob == null || approvedAssetsInJob.getListData() == null){
                            	approvedAssetsInJob = new ListContextWrapper<AssetIdentifier>();
                            	approvedAssetsInJob.setListData(new ArrayList<AssetIdentifier>());
                            }
                            for(AssetIdentifier assetIdentifier : assetApprovalData.getApprovedAssets()){
                            	if(approvedAssetsInJob.getListData() != null){
                            		if(!approvedAssetsInJob.getListData().contains(assetIdentifier)){
                                		approvedAssetsInJob.getListData().add(assetIdentifier);
                                	}
                            	}
                            	if(rejectedAssetsInJob != null && rejectedAssetsInJob.getListData() != null){
                            		if(rejectedAssetsInJob.getListData().contains(assetIdentifier)){
                                		rejectedAssetsInJob.getListData().remove(assetIdentifier);
                                	}
                            	}
                            	if(noOperationAssetsInJob != null && noOperationAssetsInJob.getListData() != null){
                            		if(noOperationAssetsInJob.getListData().contains(assetIdentifier)){
                                		noOperationAssetsInJob.getListData().remove(assetIdentifier);
                                	}
                            	}
                            }
                            
						} else{
							// With no approvals the outputs still get an empty list and a count of
							// 0, so they never keep values from an earlier round; the job-wide
							// lists are untouched.
							log.debug("Approved assets count in the task. Task id - " + taskId + " and Approved Count - 0");
							ListContextWrapper<AssetIdentifier> approvedAssets = new ListContextWrapper<AssetIdentifier>();
		                    approvedAssets.setListData(new ArrayList<AssetIdentifier>());
		                    setDataToContext((getBeanProperties().get("approvedAssets") == null)? "approvedAssets" : getBeanProperties().get("approvedAssets"), approvedAssets, jobContext);
                            setDataToContext((getBeanProperties().get("approvedAssetsCount") == null)? "approvedAssetsCount" : getBeanProperties().get("approvedAssetsCount"), 
                            		0, jobContext);
						}
						
						// Mirrors the approved branch with roles swapped, so a rejection in a
						// later round moves an asset out of the job-wide approved list.
						if (assetApprovalData.getRejectedAssets() != null && assetApprovalData.getRejectedAssets().size() > 0) {
						    log.debug("Rejected assets count in the task. Task id - " + taskId + " and Rejected Count - " + assetApprovalData.getRejectedAssets().size());
						    
							final ListContextWrapper<AssetIdentifier> rejectedAssets = new ListContextWrapper<AssetIdentifier>();
		                    rejectedAssets.setListData(assetApprovalData.getRejectedAssets());
		                    setDataToContext((getBeanProperties().get("rejectedAssets") == null)? "rejectedAssets" : getBeanProperties().get("rejectedAssets"), rejectedAssets, jobContext);
                            setDataToContext((getBeanProperties().get("rejectedAssetsCount") == null)? "rejectedAssetsCount" : getBeanProperties().get("rejectedAssetsCount"), 
                            		assetApprovalData.getRejectedAssets().size(), jobContext);
                            if(rejectedAssetsInJob == null || rejectedAssetsInJob.getListData() == null){
                            	rejectedAssetsInJob = new ListContextWrapper<AssetIdentifier>();
                            	rejectedAssetsInJob.setListData(new ArrayList<AssetIdentifier>());
                            }
                            for(AssetIdentifier aIdentifier : assetApprovalData.getRejectedAssets()){
                            	if(rejectedAssetsInJob.getListData() != null){
                            		if(!rejectedAssetsInJob.getListData().contains(aIdentifier)){
                            			rejectedAssetsInJob.getListData().add(aIdentifier);
                                	}
                            	}
                            	if(approvedAssetsInJob != null && approvedAssetsInJob.getListData() != null){
                            		if(approvedAssetsInJob.getListData().contains(aIdentifier)){
                            			approvedAssetsInJob.getListData().remove(aIdentifier);
                                	}
                            	}
                            	if(noOperationAssetsInJob != null && noOperationAssetsInJob.getListData() != null){
                            		if(noOperationAssetsInJob.getListData().contains(aIdentifier)){
                            			noOperationAssetsInJob.getListData().remove(aIdentifier);
                                	}
                            	}
                            }
						} else {
						    log.debug("Rejected assets count in the task. Task id - " + taskId + " and Rejected Count - 0");
							ListContextWrapper<AssetIdentifier> rejectedAssets = new ListContextWrapper<AssetIdentifier>();
		                    rejectedAssets.setListData(new ArrayList<AssetIdentifier>());
		                    setDataToContext((getBeanProperties().get("rejectedAssets") == null)? "rejectedAssets" : getBeanProperties().get("rejectedAssets"), rejectedAssets, jobContext);
                            setDataToContext((getBeanProperties().get("rejectedAssetsCount") == null)? "rejectedAssetsCount" : getBeanProperties().get("rejectedAssetsCount"), 
                            		0, jobContext);
						}

						// A non-null empty list also takes this branch. No-operation assets are
						// only added to the job-wide list, never removed from the approved or
						// rejected ones, so an asset approved in an earlier round stays approved.
						if (assetApprovalData.getNoOperationAssets() != null) {
							log.debug("No operation assets count in the task. Task id - " + taskId + " and Count - " + assetApprovalData.getNoOperationAssets().size());
							final ListContextWrapper<AssetIdentifier> noOperationAssets = new ListContextWrapper<AssetIdentifier>();
		                    noOperationAssets.setListData(assetApprovalData.getNoOperationAssets());
		                    setDataToContext((getBeanProperties().get("noOperationAssets") == null)? "noOperationAssets" : getBeanProperties().get("noOperationAssets"), noOperationAssets, jobContext);
                            setDataToContext((getBeanProperties().get("noOperationAssetsCount") == null)? "noOperationAssetsCount" : getBeanProperties().get("noOperationAssetsCount"), 
                            		assetApprovalData.getNoOperationAssets().size(), jobContext);
                            if(noOperationAssetsInJob == null || noOperationAssetsInJob.getListData() == null){
                            	noOperationAssetsInJob = new ListContextWrapper<AssetIdentifier>();
                            	noOperationAssetsInJob.setListData(new ArrayList<AssetIdentifier>());
                            }
                            for(AssetIdentifier aIdentifier : assetApprovalData.getNoOperationAssets()){
                            	if(noOperationAssetsInJob.getListData() != null){
                            		if(!noOperationAssetsInJob.getListData().contains(aIdentifier)){
                            			noOperationAssetsInJob.getListData().add(aIdentifier);
                                	}
                            	}
                            }
						} else{
							ListContextWrapper<AssetIdentifier> noOperationAssets = new ListContextWrapper<AssetIdentifier>();
		                    noOperationAssets.setListData(new ArrayList<AssetIdentifier>());
		                    setDataToContext((getBeanProperties().get("noOperationAssets") == null)? "noOperationAssets" : getBeanProperties().get("noOperationAssets"), noOperationAssets, jobContext);
                            setDataToContext((getBeanProperties().get("noOperationAssetsCount") == null)? "noOperationAssetsCount" : getBeanProperties().get("noOperationAssetsCount"), 
                            		0, jobContext);
						}

						// The job's current assets, or null when absent; the reference set for
						// pruning the job-wide lists.
						ListContextWrapper<AssetIdentifier> contextWrapper = (ListContextWrapper<AssetIdentifier>) 
								getDataFromContext("{assetIds}",	jobContext);
						List<AssetIdentifier> assetIds = null;
						if(contextWrapper != null && contextWrapper.getListData() != null){
							assetIds = contextWrapper.getListData();
						}
						
						// Each job-wide list is pruned, written back and counted. A null wrapper
						// is replaced with an empty list and a count of 0; a wrapper holding null
						// data matches neither branch, so nothing is written for it.
						if(approvedAssetsInJob != null && approvedAssetsInJob.getListData() != null){
							checkAssets(assetIds, approvedAssetsInJob);
							log.debug("Approved assets count in the job - " + approvedAssetsInJob.getListData().size());
							setDataToContext("approvedAssetsInJob", approvedAssetsInJob, jobContext);
                            setDataToContext("approvedAssetsInJobCount", approvedAssetsInJob.getListData().size(), jobContext);
						} else if(approvedAssetsInJob == null){
							log.debug("Approved assets count in the job - " + "0");
							approvedAssetsInJob = new ListContextWrapper<AssetIdentifier>();
                        	approvedAssetsInJob.setListData(new ArrayList<AssetIdentifier>());
                        	setDataToContext("approvedAssetsInJob", approvedAssetsInJob, jobContext);
                            setDataToContext("approvedAssetsInJobCount", 0, jobContext);
						}
						if(rejectedAssetsInJob != null && rejectedAssetsInJob.getListData() != null){
							checkAssets(assetIds, rejectedAssetsInJob);
						    log.debug("Rejected assets count in the job - " +  rejectedAssetsInJob.getListData().size());
							setDataToContext("rejectedAssetsInJob", rejectedAssetsInJob, jobContext);
                            setDataToContext("rejectedAssetsInJobCount", rejectedAssetsInJob.getListData().size(), jobContext);
						} else if(rejectedAssetsInJob == null){
						    log.debug("Rejected assets count in the job - " +  "0");
							rejectedAssetsInJob = new ListContextWrapper<AssetIdentifier>();
                        	rejectedAssetsInJob.setListData(new ArrayList<AssetIdentifier>());
                        	setDataToContext("rejectedAssetsInJob", rejectedAssetsInJob, jobContext);
                            setDataToContext("rejectedAssetsInJobCount", 0, jobContext);
						}
						if(noOperationAssetsInJob != null && noOperationAssetsInJob.getListData() != null){
							checkAssets(assetIds, noOperationAssetsInJob);
							log.debug("No operation assets count in the job - " +  noOperationAssetsInJob.getListData().size());
							setDataToContext("noOperationAssetsInJob", noOperationAssetsInJob, jobContext);
                            setDataToContext("noOperationAssetsInJobCount", noOperationAssetsInJob.getListData().size(), jobContext);
						} else if(noOperationAssetsInJob == null){
							log.debug("No operation assets count in the job - " + "0");
							noOperationAssetsInJob = new ListContextWrapper<AssetIdentifier>();
                        	noOperationAssetsInJob.setListData(new ArrayList<AssetIdentifier>());
                        	setDataToContext("noOperationAssetsInJob", noOperationAssetsInJob, jobContext);
                            setDataToContext("noOperationAssetsInJobCount", 0, jobContext);
						}
						
					}
				}
			}
			// Puts false straight into the context data map, undoing the true stored by the first
			// pass.
			jobContext.getData().put("isReviewStep", false);
			log.trace(">>executeBaseStep().. ReviewStep");
			return StepStatus.COMPLETED;
		}

		loadAssetActions();
		// reviewType is declared required, but a missing value is passed on here as null.
		String reviewType = getBeanProperties().get("reviewType");
		setReview(true);
		setReviewType(reviewType);

		// The second pass reads this ID back from taskId to fetch the task's approval data.
		Long taskId = createTask(jobData, jobContext, securitySession);
		log.debug("Created review task. Task id - " + taskId);
		setDataToContext("taskId", taskId, jobContext);
		setDataToContext("isReviewStep", true, jobContext);
		// This flag is what routes the next execution into the result-processing branch.
		setDataToContext("reviewStepInitiated", new Boolean(true), jobContext);
		// The inherited asset reference defaults to {assetIds}; surrounding braces are stripped,
		// so {selectedAssets} becomes selectedAssets, while a value lacking either brace is kept
		// as is.
		if(assetIdsStr == null){
			assetIdsStr = "{assetIds}";
		}
		if(assetIdsStr != null && assetIdsStr.startsWith("{") && assetIdsStr.endsWith("}")){
			assetIdsStr = assetIdsStr.substring(1,assetIdsStr.length() - 1);
		}
		// The key is built from the task ID; for task 42 and the default reference this stores
		// assetIds under 42.assets.
		setDataToContext(taskId + ".assets", assetIdsStr,jobContext);
		
		log.trace(">>executeBaseStep().. ReviewStep");
		// The review branch runs only when the step executes again with the flag still true.
		return StepStatus.STOP;

	}
	
	/**
	 * Parses the actionBarAssetActions and inlineAssetActions bean properties into lists, storing
	 * them in this class's fields and passing them to the inherited setters. Entries are not
	 * trimmed, so approve, reject yields approve and reject with a leading space. An absent
	 * property leaves the previous list unchanged.
	 */
	protected void loadAssetActions() {
        log.trace(">>loadAssetActions()");
        String assetToolbarActionsStr = this.getBeanProperties().get("actionBarAssetActions");
        if (assetToolbarActionsStr != null) {
        	log.debug("Asset toolbar actions - " + assetToolbarActionsStr);
        	assetToolbarActions = new ArrayList<String>();
        	// Arrays.asList returns a fixed-size view, so it is copied into an ArrayList; an empty
        	// string yields a single empty entry.
        	assetToolbarActions.addAll(Arrays.asList(assetToolbarActionsStr.split(",")));
            this.setAssetToolbarActions(assetToolbarActions);
        }
        String assetActionsStr = this.getBeanProperties().get("inlineAssetActions");
        if (assetActionsStr != null) {
        	log.debug("Asset inline actions - " + assetActionsStr);
        	assetActions = new ArrayList<String>();
        	assetActions.addAll(Arrays.asList(assetActionsStr.split(",")));
            this.setAssetActions(assetActions);
        }
        log.trace("<<loadAssetActions()");
    }
	
	/**
	 * Removes in place every asset in the wrapper's list that is not in assetIdsInJob, then sets
	 * that same list back on the wrapper. A null or empty assetIdsInJob skips pruning, and a
	 * wrapper with null data is left alone. Example: [A, B, C] against job assets [A, C] loses B
	 * and becomes [A, C].
	 */
	protected void checkAssets(List<AssetIdentifier> assetIdsInJob,
			ListContextWrapper<AssetIdentifier> contextWrapper) {

		log.trace(">>checkAssets()");
		if (assetIdsInJob != null && assetIdsInJob.size() > 0) {
			List<AssetIdentifier> assetIds = contextWrapper.getListData();
			// Removals are collected first and applied after the loop, since removing from the
			// list during its for-each would throw ConcurrentModificationException.
			List<AssetIdentifier> assetIdsNotExists = new ArrayList<AssetIdentifier>();
			if (assetIds != null) {
				for (AssetIdentifier assetIdentifier : assetIds) {
					if (!assetIdsInJob.contains(assetIdentifier)) {
						assetIdsNotExists.add(assetIdentifier);
					}
				}
				// removeAll drops every occurrence of each collected asset, repeated entries
				// included.
				if (assetIdsNotExists.size() > 0) {
					assetIds.removeAll(assetIdsNotExists);
				}
				contextWrapper.setListData(assetIds);
			}
		}
		log.trace("<<checkAssets()");
	}

}
