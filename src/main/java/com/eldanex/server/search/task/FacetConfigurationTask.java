package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.facet.FacetCascadingFieldRequest;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetDateIntervalFieldRequest;
import com.eldanex.search.facet.FacetDateRangeFieldRequest;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetNumericIntervalFieldRequest;
import com.eldanex.search.facet.FacetNumericRangeFieldRequest;
import com.eldanex.search.facet.FacetSimpleFieldRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.search.plugin.helper.SolrFacetHelper;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * task class responsible for implementing common facet configuration validation logic.
 */

public abstract class FacetConfigurationTask extends TeamsTask<FacetConfiguration> {


	private static final Log log = LogFactory.getLog(FacetConfigurationTask.class);
		
	/**
	 * Check for facetConfiguration.name uniqueness
	 * @param facetConfiguration the facet configuration to check
	 * @param taskRequest the storage context
	 * @param session the security session
	 * @param locator the search entity storage manager
	 * @return true if another facet configuration already uses the name, false otherwise or on error
	 */
	protected boolean checkFacetConfigurationNameExists(FacetConfiguration facetConfiguration, StorageContext taskRequest, SecuritySession session, SearchEntityStorageManager locator)
	{
		FacetConfiguration existingfacetConfiguration;
		try {
			// With an id this is treated as an update; keeping the stored name is never a
			// conflict, so the lookup by name is skipped.
			if (facetConfiguration.getId() !=null)
			{
				existingfacetConfiguration = locator.retrieveFacetConfigurationById(facetConfiguration.getId(), taskRequest, session);	
				if (existingfacetConfiguration!=null)
				{
					//check for conflict with facetConfiguration of same name NOT one we are trying to MODIFY.
					if (existingfacetConfiguration.getName().equals(facetConfiguration.getName()))
					{
						//name unchanged, we are modifying we are good
						return false;
					}
				}					
				//name conflict				
				existingfacetConfiguration = locator.retrieveFacetConfigurationByName(facetConfiguration.getName(), taskRequest, session);
				// Any match by name counts as a conflict, even when it is the same record reached
				// by id, because that case already returned above.
				if(existingfacetConfiguration!=null)
				{
					return true;
				}				
		    	return false;
			}
			
			//adding a facetconfiguration, check the name is not taken
			existingfacetConfiguration = locator.retrieveFacetConfigurationByName(facetConfiguration.getName(), taskRequest, session);	
			if(existingfacetConfiguration==null)
			{
				return false;
			}
			return true;
		} catch (BaseTeamsException e) {
			// Retrieval failures are printed and reported as "no conflict", so a storage error
			// never blocks the save on name grounds.
			e.printStackTrace();
			return false;
		}		
	}
	
	/**
	 * Validates the facet field requests of a facet configuration.
	 * @param existingFacetConfiguration the facet configuration to validate
	 * @param taskRequest the task request
	 * @param session the security session
	 * @throws BaseTeamsException if a facet field request class is not supported
	 */
	protected void validateParameters(FacetConfiguration existingFacetConfiguration, TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		// A configuration must carry at least one field request; null and empty lists are rejected
		// alike.
		if (( existingFacetConfiguration.getFacetFieldRequestList() == null)			 
			||(existingFacetConfiguration.getFacetFieldRequestList().isEmpty()) ) 
		{
			throw new IllegalArgumentException("Facet configuration has no facetFieldRequestList");
		}
		// Requests are checked in list order and the first invalid one stops validation with an
		// exception.
		for (FacetFieldRequest fieldRequest: existingFacetConfiguration.getFacetFieldRequestList())
		{
			if (fieldRequest == null)
			{
				throw new IllegalArgumentException("Facet configuration has null facetFieldRequest");
			}
			else if (  fieldRequest instanceof FacetNumericRangeFieldRequest)
			{
				FacetNumericRangeFieldRequest rangeFR = (FacetNumericRangeFieldRequest)fieldRequest;
				SolrFacetHelper.validateNumericRangeRequestParams(rangeFR.getStart(), rangeFR.getEnd(), rangeFR.getRangeSize());
			}
			else if (  fieldRequest instanceof FacetNumericIntervalFieldRequest)
			{
				FacetNumericIntervalFieldRequest intervalFR = (FacetNumericIntervalFieldRequest)fieldRequest;
				// Interval facets depend on a profile id; without it there is nothing to build the
				// intervals from.
				if (intervalFR.getIntervalProfileId() == null)
				{
					throw new IllegalArgumentException("Facet date interval field request has null intervalProfileId");
				}
			}
			else if (  fieldRequest instanceof FacetDateRangeFieldRequest)
			{
				FacetDateRangeFieldRequest rangeFR = (FacetDateRangeFieldRequest)fieldRequest;
				// The range size is passed through prefixPlusForDateRangeSize before validation,
				// so the helper sees the adjusted form rather than the raw stored value.
				SolrFacetHelper.validateDateRangeRequestParams(rangeFR.getStart(), rangeFR.getEnd(), SolrFacetHelper.prefixPlusForDateRangeSize(rangeFR.getRangeSize()));
			}
			else if (  fieldRequest instanceof FacetDateIntervalFieldRequest)
			{
				FacetDateIntervalFieldRequest intervalFR = (FacetDateIntervalFieldRequest)fieldRequest;
				if (intervalFR.getIntervalProfileId() == null)
				{
					throw new IllegalArgumentException("Facet date interval field request has null intervalProfileId");
				}
			}
			else if((fieldRequest instanceof FacetCascadingFieldRequest))
			{
				FacetCascadingFieldRequest cascading = (FacetCascadingFieldRequest) fieldRequest;
				// Cascading requests are corrected in place rather than rejected: multiSelect is
				// forced to false and only a warning is logged, so the caller's object is changed.
				if(cascading.isMultiSelect())
				{
					cascading.setMultiSelect(false);
					log.warn("Attempt made to set multiSelect to true for cascading field [" + cascading.getFieldId().asString() + 
							 "]. MultiSelect facets not supported for cascading fields, reset to false");
				}
			}
			else if (  fieldRequest instanceof FacetSimpleFieldRequest)
			{
				//nothing specific to validate.
			}
			else
			{
				// Any FacetFieldRequest subtype not listed here is refused, so a new subtype needs
				// its own branch before it can be saved.
				throw new BaseTeamsException("message.error.search.invalid.facet.request", "unsupported facet request class [" + fieldRequest.getClass().getName() + "]");
			}
		}
	}
}
