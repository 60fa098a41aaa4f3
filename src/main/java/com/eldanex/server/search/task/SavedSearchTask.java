package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

/**
 * Subclasses reject duplicate names by calling checkSearchNameExists before saving.
 */
public abstract class SavedSearchTask  extends TeamsTask<Search> {
	

	/**
	 * Determines if there is already a saved search with that name.
	 * 
	 * @param context The storage context.
	 * @param securitySession The security session information.
	 * 
	 * @param search The search with the ID and the name provided.
	 * 
	 * @return True identifies that the provided saved search name exists.
	 */
	protected boolean checkSearchNameExists(
	  Search search, StorageContext context,
	  SecuritySession securitySession, SearchEntityStorageManager storageManager){
		// determine if there is another saved search of that name 
		boolean nameExists = false;
		Long searchCount = null;
		try
		{
		if( search.isPublic() )
		{
			// Whether an id is present picks the ByNameID or the ByName count query, for both
			// public and private searches.
			if( search.getId() != null )
				searchCount = storageManager.retrievePublicSearchCountByNameID( search, context, securitySession );
			else
				searchCount = storageManager.retrievePublicSearchCountByName( search, context, securitySession );
		}
		else
		{
			if( search.getId() != null )
				searchCount = storageManager.retrievePrivateSearchCountByNameID( search, context, securitySession );
			else
				searchCount = storageManager.retrievePrivateSearchCountByName( search, context, securitySession );
		}
		} catch(BaseTeamsException ex){
			ex.printStackTrace();
		}
		
		// Any count of 1 or more means the name is taken; a null count means it is free.
		if( searchCount != null && searchCount.intValue() > 0 )
		{
			nameExists = true;
		}
		return nameExists;
	}

}
