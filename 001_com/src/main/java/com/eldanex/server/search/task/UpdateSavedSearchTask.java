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
 * Performs the task of updating a saved search.
 * 
 */

public final class UpdateSavedSearchTask extends SavedSearchTask {
	
	/**
	 * The logger for the use-case, UpdateSavedSearchTask
	 */
	private static final Log log = LogFactory.getLog(UpdateSavedSearchTask.class);
	
	/**
	 * The search that is being updated
	 */
	private Search search;
	
	public UpdateSavedSearchTask(Search search) {
		setSavedSearch(search);
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session) 
	throws BaseTeamsException {
		
		if ( search == null ) {
			throw new IllegalArgumentException("Could not update null search");
		}
		if ( search.getId() == null ) {
			throw new IllegalArgumentException("Can's update search with null ID");
		}
		if ( search.getName() == null ) {
			throw new IllegalArgumentException("Search has no name");
		}
		search.setName(search.getName().trim());
		if ( search.getName().length() == 0 ) {
			throw new IllegalArgumentException("Search has empty name");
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
	 * Updates the saved search.
	 *
	 * Non-administrators may only update their own searches, the name
	 * must not duplicate an existing search, and a search that is in
	 * use cannot be made private.
	 *
	 * @param request Request object for the task
	 * @param session Security session of the user updating the search
	 * @return the updated search
	 */
	@Override
	protected TaskResult<Search> executeTask(
			TaskRequest request, SecuritySession session) 
	throws BaseTeamsException {

		log.trace(">>executeTask()");
		
		SearchEntityStorageManager storageManager = 
			SearchEntityStorageManager.getInstance();
		StorageContext context = request.getStorageContext();

		if (!session.isSystemAdministrator()) {
			SearchUtil.checkForRestrictedFields(search, request, session);
			UserIdentifier userId = session.getUserId();
			if (!search.getCreateUserId().equalsId(userId)) {
				throw new BaseTeamsException("message.error.search.not.search.owner","not saved search owner");
			}
		}
		
		search.setUpdateDate(new Date());
		search.setUpdateUserId(new UserIdentifier(session.getUserId().asString()));
	
		boolean searchExists = checkSearchNameExists(search, context, session, storageManager);
		if (searchExists){
			throw new BaseTeamsException("message.error.search.duplicate.name","search name already exists");
		}

		/* A search that is being used cannot be made private.
		 */
		if (!search.isPublic() && SearchUtil.isSearchBeingUsed(search, request, session)) {
			log.error("Unable to change the visibility as private for saved search with id of [" + search.getId().toString() + "]");
			throw new BaseTeamsException("message.error.search.being.used", "Unable to change the visibility as private for saved search, It is being used.");
		}
		
		Search returnSearch = storageManager.updateSearch(search, context, session);
		if (returnSearch == null) {
			throw new BaseTeamsException("message.error.search.name.not.found","search name not found");
		}
		
		TaskResult<Search> taskResult = new TaskResult<Search>();
		taskResult.getResultDetails().setResultObject(returnSearch);
		
		// Send the event that the saved search was updated.
		SearchEventSender eventSender = new SearchEventSender(search);
		eventSender.sendUpdateSavedSearchEvent(session);
		
		log.trace("<<executeTask()");
		return taskResult;	
	}
	
	/**
	 * Method to set the search to be saved
	 * @param search The search to be saved
	 */
	public void setSavedSearch(Search search) {
		this.search = search;
	}
}
