/*
 * Imports a list of facet configurations into the server, matching them to existing ones by name.
 * It first loads all existing configurations into a name list and a case-insensitive name-to-id
 * map. Each imported configuration whose name is new is created with its id cleared. A
 * configuration whose name already exists is either skipped, or, in overwrite mode, given the
 * existing id and then locked, updated and unlocked. Any failure is logged, annotated with error
 * text and rethrown, which ends the import with earlier creates and updates left in place.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.task.CreateFacetConfigurationTask;
import com.eldanex.server.search.task.LockFacetConfigurationTask;
import com.eldanex.server.search.task.RetrieveFacetConfigurationListTask;
import com.eldanex.server.search.task.UnlockFacetConfigurationTask;
import com.eldanex.server.search.task.UpdateFacetConfigurationTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports Facet Configurations.
 * 
 * Overwrite: any duplicate names will result in update the existing config.
 * Otherwise: any duplicate names will be skipped.
 */
public class AdminImportFacetConfigurationsTask extends AdminImportBaseTask<List<FacetConfiguration>> {
	
	private static final Log log = LogFactory.getLog(AdminImportFacetConfigurationsTask.class);
	
	/**
	 * Imported configurations; the loop changes their ids in place, clearing them before a create
	 * or replacing them with an existing id before an update.
	 */
	List<FacetConfiguration> facetConfigurations;

	public AdminImportFacetConfigurationsTask(List<FacetConfiguration> facetConfs, boolean isOverwrite) {
		this.facetConfigurations = facetConfs;
		// isOverwrite is inherited and chooses between update and skip for names that already
		// exist.
		this.isOverwrite = isOverwrite;
	}

	@Override
	protected TaskResult<List<FacetConfiguration>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{		
		// An empty import makes no server calls and returns a result whose result object is never
		// set.
		if (isConfigurationEmpty(facetConfigurations)) {
			return new TaskResult<List<FacetConfiguration>>();
		}
		
		List<FacetConfiguration> addedFacetConfigurations = new ArrayList<FacetConfiguration>();
		List<FacetConfiguration> updatedFacetConfigurations = new ArrayList<FacetConfiguration>();
		List<FacetConfiguration> finalFacetConfigurationList = new ArrayList<FacetConfiguration>();
		
		//grab existing facet configurations
		List<String> existingFacetNames = new ArrayList<String>();
		// Case-insensitive ordering lets an imported name such as "Color" find the id stored under
		// "color". If two existing names differ only by case, the later put keeps its id.
		Map<String, TeamsNumberIdentifier> existingFacetNameToIdMap = new TreeMap<String, TeamsNumberIdentifier>(String.CASE_INSENSITIVE_ORDER);
		try {
			// The true argument's meaning lives in the retrieve task; it is passed unchanged.
			RetrieveFacetConfigurationListTask retrieveFacetConfigurationListTask = new RetrieveFacetConfigurationListTask(true);   
    		List<FacetConfiguration> existingFacets = retrieveFacetConfigurationListTask.execute(request, session).getResultObject(); 
			for (FacetConfiguration existingFacet : existingFacets) 
			{
				existingFacetNames.add(existingFacet.getName());
				existingFacetNameToIdMap.put(existingFacet.getName(), existingFacet.getId());
			}
		} catch (BaseTeamsException bte) {
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Facet Configurations") + bte.getMessage());
			String errorText = "Error retrieving existing Facet Configurations";
			addErrorMessageToExceptionData(bte, errorText, true);
			throw bte;
		}		
		
		//iterate the selected facet configs to import that were passed in via xml
		for (FacetConfiguration facetConfiguration : facetConfigurations){
				
			//we cannot create duplicate name facet configurations
			//need to save this off in case we manipulate it below
			TeamsNumberIdentifier xmlFacetId = facetConfiguration.getId();
			// existingFacetNames is built only once, before the loop, so names created during this
			// loop are not added to it.
			if (!AdminImportUtils.isDuplicateName(facetConfiguration.getName(), existingFacetNames))
			{
				try {
					//reset id, don't import ids
					facetConfiguration.setId(null);
					CreateFacetConfigurationTask createFacetConfigurationTask = new CreateFacetConfigurationTask(facetConfiguration);  
		    		// The object returned by the create task, with its server-assigned id, is what
		    		// gets collected and logged.
		    		FacetConfiguration newFacetConfig = createFacetConfigurationTask.execute(request, session).getResultObject();
		    		addedFacetConfigurations.add(newFacetConfig);
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", 
							"Facet Configuration", newFacetConfig.getId().toString(), newFacetConfig.getName()));
		    		
				} catch (BaseTeamsException bte) {
					// xmlFacetId is used here because the configuration's own id was set to null
					// just before the create.
					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
							"Facet Configuration", xmlFacetId.toString(), facetConfiguration.getName()) + bte.getMessage());
					
					String errorText = String.format("Error creating Facet Configuration [Id: %s; Name: %s]", xmlFacetId.toString(), facetConfiguration.getName());
					addErrorMessageToExceptionData(bte, errorText, true);
					throw bte;
				}
				
			} else 
			{
				//update if isOverwrite is true, skip otherwise.
				if (isOverwrite) {
					//get the existing facet id
					TeamsNumberIdentifier existingFacetId = existingFacetNameToIdMap.get(facetConfiguration.getName());
					
					//if the xmlFacetId doesn't match the existing facet id, replace it.
					if (!xmlFacetId.equalsId(existingFacetId)) {
						// Lock, update and unlock all read the id from the configuration, so it
						// must hold the existing id before the lock call. When the ids already
						// match, the object is left unchanged.
						facetConfiguration.setId(existingFacetId);
					}
					
					//lock the facet config object
					try {
						// Lock, update and unlock run in this order. If the update throws, the
						// config is unlocked before the error is rethrown.
						LockFacetConfigurationTask lockFacetConfigurationTask = new LockFacetConfigurationTask((facetConfiguration.getId()));
						lockFacetConfigurationTask.execute(request, session);
					} catch (BaseTeamsException bte) {
						log.error(String.format("ERROR -> locking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
								"Facet Configuration", facetConfiguration.getId().toString(), facetConfiguration.getName()) + bte.getMessage());
						
						String errorText = String.format("Unable to lock Facet Configuration [Id: %s; Name: %s]", facetConfiguration.getId().toString(), facetConfiguration.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						
						// A lock failure stops the import before the update runs, so there is
						// nothing to unlock.
						throw bte;
					}
					
					//update the facet config
					try {
						UpdateFacetConfigurationTask updateFacetConfigurationTask = new UpdateFacetConfigurationTask(facetConfiguration);
			    		updateFacetConfigurationTask.execute(request, session);
			    		// The imported object itself, now carrying the existing id, is collected,
			    		// not the update task's result.
			    		updatedFacetConfigurations.add(facetConfiguration);
			    		
			    		log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", 
								"Facet Configuration", facetConfiguration.getId().toString(), facetConfiguration.getName()));
			    		
					} catch (BaseTeamsException bte) {
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
								"Facet Configuration", facetConfiguration.getId().toString(), facetConfiguration.getName()) + bte.getMessage());
						
						String errorText = String.format("Error updating Facet Configuration [Id: %s; Name: %s]", facetConfiguration.getId().toString(), facetConfiguration.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						try {
							// Failures from this unlock are only logged, so the update's exception
							// is what propagates.
							new UnlockFacetConfigurationTask(facetConfiguration.getId()).execute(request, session);
						} catch (BaseTeamsException unlockBte) {
							log.error(String.format("ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
									"Facet Configuration", facetConfiguration.getId().toString(), facetConfiguration.getName()) + unlockBte.getMessage());
						}
						
						throw bte;
					}
					
					//unlock the facet config
					try {
						UnlockFacetConfigurationTask unlockFacetConfigurationTask = new UnlockFacetConfigurationTask(facetConfiguration.getId());
						unlockFacetConfigurationTask.execute(request, session);
					} catch (BaseTeamsException bte) {
						log.error(String.format("ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
								"Facet Configuration", facetConfiguration.getId().toString(), facetConfiguration.getName()) + bte.getMessage());
						
						String errorText = String.format("Unable to unlock Facet Configuration [Id: %s; Name: %s]", facetConfiguration.getId().toString(), facetConfiguration.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						// The update has already succeeded at this point, yet an unlock failure
						// still ends the whole import.
						throw bte;
					}
						
				} else {
					//we are skipping this facet config
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", 
							"Facet Configuration", facetConfiguration.getId().toString(), facetConfiguration.getName()));
				}
					
			}
			
		}
	
		//get all newly added and updated facet configurations to return out of bean.
		finalFacetConfigurationList.addAll(addedFacetConfigurations);
		// Created configurations come first, then updated ones, regardless of input order; skipped
		// configurations are omitted.
		finalFacetConfigurationList.addAll(updatedFacetConfigurations);
		
		TaskResult<List<FacetConfiguration>> result = new TaskResult<List<FacetConfiguration>>();
		result.setResultObject(finalFacetConfigurationList);
		return result;
	}

}
