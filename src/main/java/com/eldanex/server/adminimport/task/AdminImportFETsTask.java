/*
 * Imports features from a list, creating those whose id is not yet stored and, when overwrite is
 * on, rewriting those that are. Existing feature ids are read once through the retrieve task. Each
 * imported feature is then skipped if its custom flag is "N", created if its id is not in that
 * list, updated through the same create-or-update task if it is and overwrite is set, or skipped
 * otherwise. The result lists every created feature followed by every updated one.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.role.task.CreateUpdateFeatureTask;
import com.eldanex.server.role.task.RetrieveAllFeaturesTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportFETsTask extends
        AdminImportBaseTask<List<Feature>> {
    List<Feature> newFETs = new ArrayList<Feature>();
    List<Feature> updateFETs = new ArrayList<Feature>();
    /**
     * Imported features; the constructor replaces this initial empty list with its argument.
     */
    List<Feature> XMLFETs = new ArrayList<Feature>();


	private static final Log log = LogFactory.getLog(AdminImportFETsTask.class);
	
    /**
     * Stores the imported list and sets the inherited overwrite flag.
     */
    public AdminImportFETsTask(List<Feature> tempFETs,
            boolean isOverwrite) {
        this.XMLFETs = tempFETs;
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected TaskResult<List<Feature>> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        
        // Check if the list of FETs is empty or null
        if (isConfigurationEmpty(XMLFETs)) {
            // Return success of void results
            return new TaskResult<List<Feature>>();
        }
            
        // Created and updated features are kept in separate lists so the result can list creations
        // before updates.
        List<Feature> addedFETs = new ArrayList<Feature>();
        List<Feature> updatedFETs = new ArrayList<Feature>();
        List<Feature> finalFETList = new ArrayList<Feature>();
        // Only the ids of existing features are kept; they are the sole test of whether an import
        // is new.
        List<TeamsIdentifier> existingFETIds = new ArrayList<TeamsIdentifier>();

        // Get all existing FETs
        try{
            RetrieveAllFeaturesTask retrieveAllFeaturesTask = new RetrieveAllFeaturesTask();
            @SuppressWarnings("unchecked")
            List<Feature> existingFETs = retrieveAllFeaturesTask.execute(request, session).getResultObject();
            for(Feature fet : existingFETs) {
                existingFETIds.add(fet.getId());
            }
        } catch(BaseTeamsException bte) {
            // A failed read is logged, tagged with an error text and rethrown, so no feature is
            // created or updated.
            log.error(String.format(
                    "ERROR -> Import Configuration -> Get all %s. ",
                    "FETs") + bte.getMessage());
            String errorText =  "Error retrieving existing FETs";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        for (Feature fet : XMLFETs) {
            // A custom flag of "N" in any case marks a system feature that is skipped. A null flag
            // is treated as custom.
            if("N".equalsIgnoreCase(fet.getCustomFET())) {
                log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: system config is not allowed to change.", 
                        "FET", fet.getId().toString(), fet.getId().toString()));
                continue;
            }
            // The id list is not extended after a create, so a later import with the same new id
            // also takes the create path and is counted as added again.
            if (AdminImportUtils.isDuplicateTeamId(fet.getId(), existingFETIds) == false) {
                // FET is new, create
                try {
                    // Create and overwrite both use CreateUpdateFeatureTask; only the branch, the
                    // log text and the result list differ.
                    CreateUpdateFeatureTask createFeatureTask = new CreateUpdateFeatureTask(fet);
                    createFeatureTask.execute(request,session);
                    addedFETs.add(fet);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", 
                        "FET", fet.getId().toString(), fet.getId().toString()));
                } catch (BaseTeamsException bte) {
                    log.error(String.format(
                            "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                            "FET", fet.getId().toString(), fet.getId().toString()) + bte.getMessage());
                    String errorText = String.format("Error creating FET [Id: %s]", fet.getId().toString());
                    addErrorMessageToExceptionData(bte, errorText, true);
                    // Rethrowing ends the loop, so features created or updated before the failure
                    // appear in no returned result.
                    throw bte;
                }
            } else {
                // FET is duplicate, overwrite or skip
                if(this.isOverwrite) {
                    try {
                        CreateUpdateFeatureTask updateFeatureTask = new CreateUpdateFeatureTask(fet);
                        updateFeatureTask.execute(request, session);
                        updatedFETs.add(fet);
                        log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", 
                        		"FET", fet.getId().toString(), fet.getId().toString()));
                    } catch(BaseTeamsException bte) {
                        log.error(String.format(
                                "ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                "FET", fet.getId().toString(), fet.getId().toString()) + bte.getMessage());
                        String errorText = String.format("Error updating FET [Id: %s]", fet.getId().toString());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }
                } else {
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", 
                        "FET", fet.getId().toString(), fet.getId().toString()));
                    continue;
                }
            }
        }
        // Created features come first, then updated ones, each group in import order. With
        // overwrite on and imports [X new, Y existing, Z new], the result is [X, Z, Y]; skipped
        // features are left out.
        finalFETList.addAll(addedFETs);
        finalFETList.addAll(updatedFETs);
        TaskResult<List<Feature>> result = new TaskResult<List<Feature>>();                     
        result.setResultObject(finalFETList);
        return result;
    }
}
