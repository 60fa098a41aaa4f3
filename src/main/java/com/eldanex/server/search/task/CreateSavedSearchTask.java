package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.search.util.SearchEventSender;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a saved search.
 */

public final class CreateSavedSearchTask extends SavedSearchTask {
	
	/**
	 * The logger for the use-case, CreateSavedSearchTask
	 */
	private static final Log log = LogFactory.getLog(CreateSavedSearchTask.class);
	
	/**
	 * This search is being saved.
	 */
	private Search search;
	
	/**
	 * Constructor to create save search task
	 * @param search Search to be saved
	 */
	public CreateSavedSearchTask(Search search) {
		setSavedSearch(search);
	}
	
	/**
	 * The search can't be null, and the search can't be
	 * public if it is associated with a user group.
	 */
	private void validateParameters() {
		if ( search == null ) {
			throw new IllegalArgumentException(
					"Cannot save a null search.");
		}
		
		// Saved searches can be marked public and be associated with
		// a user group, but a user group cannot be set if a search is
		// public.
		if ( search.isPublic() &&
				search.getUserGroupIds() != null && 
				!search.getUserGroupIds().isEmpty() ) {
			throw new IllegalArgumentException(
					"Search cannot be public when it is " +
					"associated with a user group.");
		}
	}
	
	/**
	 * Required fields cannot be empty or null.
	 */
	private void validateRequiredFields() {
		
		if ( !SearchUtil.checkForSearchConditions(search) ) {
			throw new IllegalArgumentException("Search has no conditions");
		}
		if ( search.getName() == null ) {
			throw new IllegalArgumentException("Search has no name");
		}
		search.setName(search.getName().trim());
		if ( search.getName().length() == 0 ) {
			throw new IllegalArgumentException("Search has empty name");
		}
	}
	
	/**
	 * Fields that should not have been set in the request are those that cannot
	 * be set during the creation of a search, which is the case if the ID field
	 * has been set (which would only make sense for updating a search that has
	 * been created already).
	 */
	private void validateForbiddenFields() {

		if ( search.getId() != null ) {
			throw new IllegalArgumentException("Cannot set search id on create");
		}
	}
	
	@Override
	public void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		validateParameters();
		validateRequiredFields();
		validateForbiddenFields();
		if(SearchUtil.checkForNonSearchableFields(search, request, session, true)){
			throw new IllegalArgumentException("Search has invalid conditions");
		}
		
	}
	
	@Override
	protected TaskResult<Search> executeTask(
		TaskRequest request, SecuritySession session)
	throws BaseTeamsException {
		
		log.trace(">>executeTask()");

		SearchEntityStorageManager storageManager = 
			SearchEntityStorageManager.getInstance();
		StorageContext context = request.getStorageContext();

		// Administrator level users are allowed to set the restricted attributes.
		if (!session.isSystemAdministrator()) {
			SearchUtil.checkForRestrictedFields(search, request, session);
		}

		search.setCreateUserId(new UserIdentifier(session.getUserId().asString()));
		search.setCreateDate(new Date());
		search.setUpdateDate(new Date());
		search.setUpdateUserId(new UserIdentifier(session.getUserId().asString()));

		boolean searchExists = checkSearchNameExists(search, context, session, storageManager);
		if (searchExists){
			throw new BaseTeamsException("message.error.search.duplicate.name","search name already exists");
		}
				
		Search newSearch = storageManager.saveSearch(search, context, session);
		TaskResult<Search> taskResult = new TaskResult<Search>();
		taskResult.getResultDetails().setResultObject(newSearch);
		
		// Send the event that a saved search was created.
		SearchEventSender eventSender = new SearchEventSender(newSearch);
		eventSender.sendSaveSavedSearchEvent(session);
		
		log.trace("<<executeTask()");

		return taskResult;
	}
	
	/**
	 * Method to set the search to save
	 * @param search The search to save
	 */
	public void setSavedSearch(Search search) {
		this.search = search;
	}
}
