/*
 * Imports a batch of search configurations into the server and returns those it created or
 * overwrote. It first loads every existing configuration to collect its ids, names and an
 * id-to-name map. Then each incoming configuration is created if its id is new, overwritten when
 * the id exists and overwrite is on, or skipped otherwise. Overwrites follow a lock, update,
 * unlock sequence, with the unlock in a finally block. A name conflict or any task failure is
 * logged and rethrown, which stops the remaining items.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.task.CreateSearchConfigurationTask;
import com.eldanex.server.search.task.LockSearchConfigurationTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListTask;
import com.eldanex.server.search.task.UnlockSearchConfigurationTask;
import com.eldanex.server.search.task.UpdateSearchConfigurationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportSearchConfigurationsTask extends AdminImportBaseTask{
	
	private static final Log log = LogFactory.getLog(AdminImportFacetConfigurationsTask.class);

	/**
	 * Held as the list passed to the constructor; entries are changed in place during import,
	 * because empty ids are set to null before they are saved.
	 */
	List<SearchConfiguration> searchConfigurations;

	/**
	 * isOverwrite decides whether an incoming configuration whose id already exists on the server
	 * is updated or only logged as skipped.
	 */
	public AdminImportSearchConfigurationsTask(List<SearchConfiguration> searchConfs, boolean isOverwrite){
		this.searchConfigurations = searchConfs;
		this.isOverwrite = isOverwrite;
	}
	
	@Override
	protected TaskResult<List<SearchConfiguration>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		//skip if searchconfigurations is null
		if(isConfigurationEmpty(searchConfigurations)){
			return new TaskResult<List<SearchConfiguration>>();
		}
		
		List<String> errorsIds = new ArrayList<String>();
		List<SearchConfiguration> addedSearchConfigurations = new ArrayList<SearchConfiguration>();
		List<SearchConfiguration> updatedSearchConfigurations = new ArrayList<SearchConfiguration>();
		List<SearchConfiguration> finalSearchConfigurationList = new ArrayList<SearchConfiguration>();
		List<TeamsIdentifier> existingSearchIds = new ArrayList<TeamsIdentifier>(); 
		List<String> existingSearchNames = new ArrayList<String>(); 
		// Becomes true only after an item passes the overwrite name check, so the finally block
		// unlocks only items on the update path; it is reset after every item.
		boolean isUpdate = false;
		// Lets the overwrite path compare an incoming name with the current name stored under the
		// same id.
		Map<String, String> SearchIdToNameMap = new HashMap<String, String>();
		//get all search confs for validation 
		try {
			// A failure to read the existing configurations is rethrown before any create or
			// update runs, so nothing is imported.
			RetrieveSearchConfigurationListTask  retrieveSearchConfigurationListTask = new RetrieveSearchConfigurationListTask(true); 
			List<SearchConfiguration> existingSearchs = retrieveSearchConfigurationListTask.execute(request, session).getResultObject(); 
			for(SearchConfiguration existingSearch: existingSearchs){
				existingSearchIds.add(existingSearch.getId());
				existingSearchNames.add(existingSearch.getName()); 
				SearchIdToNameMap.put(existingSearch.getId().toString(), existingSearch.getName());
			}
		}catch(BaseTeamsException bte){
			errorsIds.add(String.format("ERROR -> Import Configuration -> Get all %s. ", "Search Configurations"));
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Search Configurations") + bte.getMessage());
			throw bte;
		}
		// Items are handled in list order, and the first exception ends the loop; earlier creates
		// and updates are not undone here.
		for(SearchConfiguration searchConfiguration: searchConfigurations){
			try {
				// An id that is not on the server takes the create path, and its name must not
				// match any existing name.
				if(!AdminImportUtils.isDuplicateTeamId(searchConfiguration.getId(), existingSearchIds)){
					
					if(AdminImportUtils.isDuplicateName(searchConfiguration.getName(), existingSearchNames)){
						errorsIds.add(String.format("WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
						log.warn(String.format("WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
						throw new BaseTeamsException("ComponentMsg65541",String.format("WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
					}
					// An empty legacy model id is replaced by null before the create call; this
					// assumes the search and its legacy id are non-null.
					if(searchConfiguration.getSearch().getLegacyModelId().asString().equals("")){
						searchConfiguration.getSearch().setLegacyModelId(null);
					}
						
					CreateSearchConfigurationTask createSearchConfigurationTask = new CreateSearchConfigurationTask(searchConfiguration);
					createSearchConfigurationTask.execute(request, session);
					
					addedSearchConfigurations.add(searchConfiguration);
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
				}else if(isOverwrite){
					// Raises a conflict only when the name differs from this id's current name,
					// ignoring case, and matches another existing name. For example, renaming id A
					// from Sales to Orders while B is named Orders conflicts, but keeping A as
					// "sales" does not.
					if(!searchConfiguration.getName().equalsIgnoreCase(SearchIdToNameMap.get(searchConfiguration.getId().toString()))
							&& (AdminImportUtils.isDuplicateName(searchConfiguration.getName(), existingSearchNames))){
						errorsIds.add(String.format("WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
						log.warn(String.format("WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
						throw new BaseTeamsException("ComponentMsg65541",String.format("WARNING -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
					}
					// This is set before the lock call, so the finally block still attempts an
					// unlock if locking or updating throws.
					isUpdate = true;
					// The create and update user ids, and the legacy id below, are changed from
					// empty strings to null before the update.
					if(searchConfiguration.getSearch().getCreateUserId().toString().equals("")){
						searchConfiguration.getSearch().setCreateUserId(null);
					}	
					if(searchConfiguration.getSearch().getUpdateUserId().toString().equals("")){
						searchConfiguration.getSearch().setUpdateUserId(null);
					}
					if(searchConfiguration.getSearch().getLegacyModelId().asString().equals("")){
						searchConfiguration.getSearch().setLegacyModelId(null);
					}
					
					// The configuration is locked before the update, and the lock is released in
					// the finally block below.
					LockSearchConfigurationTask lockSearchConfigurationTask = new LockSearchConfigurationTask(searchConfiguration.getId());
					lockSearchConfigurationTask.execute(request, session);
					UpdateSearchConfigurationTask updateSearchConfigurationTask = new UpdateSearchConfigurationTask(searchConfiguration);
					updateSearchConfigurationTask.execute(request, session);
					
					updatedSearchConfigurations.add(searchConfiguration);
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
					
					
				}else{
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", "Search Configuration", searchConfiguration.getId().toString(), searchConfiguration.getName()));
				}
			}catch(BaseTeamsException bte){
				errorsIds.add(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Search Configuration",  searchConfiguration.getId().toString(), searchConfiguration.getName()));
				log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Search Configuration",  searchConfiguration.getId().toString(), searchConfiguration.getName()) + bte.getMessage());
				// The exception is rethrown after logging, so the caller sees the failure of the
				// first bad item.
				throw bte;
			}finally{
				// Runs on success and on failure, so a lock taken on the update path is released
				// even when the update throws.
				if(searchConfiguration.getId() != null && isUpdate){
					UnlockSearchConfigurationTask  unlockSearchConfigurationTask = new UnlockSearchConfigurationTask(searchConfiguration.getId()); 
					unlockSearchConfigurationTask.execute(request, session); 
				}
				isUpdate = false;
			}
			log.trace("<<importSearchConfiguratonAction");
		}
		// Created configurations come first, then overwritten ones; skipped items are left out.
		finalSearchConfigurationList.addAll(addedSearchConfigurations);
		finalSearchConfigurationList.addAll(updatedSearchConfigurations);
		TaskResult<List<SearchConfiguration>> result = new TaskResult<List<SearchConfiguration>>();
		result.setResultObject(finalSearchConfigurationList);
		return result; 
	}

}
