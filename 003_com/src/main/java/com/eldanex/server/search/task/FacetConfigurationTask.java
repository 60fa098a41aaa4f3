package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

/**
 * Base class for all Facet Configuration operation task objects.
 *
 *
 */
public abstract class FacetConfigurationTask extends TeamsTask<FacetConfiguration> {
	/**
     * Check if the given facet configuration name already exists in the database.
     * @param facetConfiguration The facet configuration to check name
     * @param storageContext The storage context in which to perform the operation.
     * @param securitySession The security session of the api user.
     * @param storageManager The search entity storage manager to perform the operation.
	 * @return true if another configuration already uses the name, false otherwise or on error
	 */
	protected boolean checkFacetConfigurationNameExists(FacetConfiguration facetConfiguration,
			StorageContext storageContext, SecuritySession securitySession,
			SearchEntityStorageManager storageManager) {

		// Any storage error is printed and reported as "name not taken", so a failed lookup lets
		// the caller go ahead.
		try {
			// if we are doing an update
			if (facetConfiguration.getId() != null) {
				// Update case: the stored record is loaded first, to see whether the name is
				// changing.
				FacetConfiguration retrievedSearchConfiguration = storageManager.retrieveFacetConfigurationById(
						facetConfiguration.getId(), storageContext, securitySession);

				// An unchanged name is never a clash with itself, so no lookup by name is done.
				if (retrievedSearchConfiguration != null
						&& retrievedSearchConfiguration.getName().equals(facetConfiguration.getName())) {
					return false;
				} else {
					// The name changed, or the id was not found, so any other configuration
					// already holding the name counts as a clash.
					retrievedSearchConfiguration = storageManager.retrieveFacetConfigurationByName(
							facetConfiguration.getName(),
							storageContext, securitySession);
					if (retrievedSearchConfiguration != null) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				// just check if exists by name
				FacetConfiguration retrievedConfiguration = storageManager.retrieveFacetConfigurationByName(
						facetConfiguration.getName(),
						storageContext, securitySession);

				// Create case: any existing configuration with this name counts as a clash.
				if (retrievedConfiguration == null) {
					return false;
				} else {
					return true;
				}
			}
		} catch (BaseTeamsException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Hook for additional parameter validation; does nothing by default.
	 */
    protected void validateParameters(FacetConfiguration searchConfiguration,
			TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {

	}

}
