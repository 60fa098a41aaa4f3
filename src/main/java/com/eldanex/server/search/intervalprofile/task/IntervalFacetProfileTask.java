/*
 * Holds the shared checks for tasks that save interval facet profiles: a name-uniqueness lookup
 * and a validation of intervals by profile subclass. Subclasses call validateIntervals during
 * request validation and checkIntervalFacetProfileNameExists before writing, as the create task
 * does. Both use IntervalFacetProfileStorageManager with the request's StorageContext. Only
 * numeric and date profiles are accepted, and date profiles need the relative-date unit maps from
 * storage to be validated.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.DateIntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.NumericIntervalFacetProfile;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.search.plugin.helper.SolrFacetHelper;
import com.eldanex.server.storage.StorageContext;

import java.util.Map;

/**
 * Base class for tasks that work on interval facet profiles, with shared
 * name and interval validation.
 */
public abstract class IntervalFacetProfileTask extends TeamsTask<IntervalFacetProfile> {
    
    /**
     * Check whether the profile's name is already used by another interval facet profile.
     *
     * @param profile The profile whose name is checked.
     *
     * @return True if another profile already has the name. False otherwise,
     * also when the lookup fails.
     */
    protected boolean checkIntervalFacetProfileNameExists(IntervalFacetProfile profile, StorageContext context, SecuritySession securitySession, IntervalFacetProfileStorageManager storageManager){
    	// Returns true only when a stored profile holds the name in a way that counts as a clash.
    	// A failed lookup prints its stack trace and returns false, so callers go on as if the
    	// name were free.
    	try{			
    		// With an id, the profile stored under that id is fetched first; if it exists and has
    		// the same name, the name belongs to it and is not a clash.
    		if (profile.getId() != null){
    			IntervalFacetProfile intervalProfile = storageManager.retrieveIntervalFacetProfileById(profile.getId(), false, 
                                context, securitySession);
    			
    			if (intervalProfile != null && intervalProfile.getName().equals(profile.getName())){
    				return false;
    			} else{
    				//save operation . check name
    				intervalProfile = storageManager.retrieveIntervalFacetProfileByName(profile.getName(), false, 
                                    context, securitySession); 
    				// Reached when no profile has the id or its name differs; any profile found
    				// under the requested name then counts as a clash. E.g. renaming A to B while
    				// B is taken returns true.
    				if (intervalProfile != null){
    					return true;
    				} else {
    					return false;
    				}
    			}
    		} else{
    			//Create operation
    			IntervalFacetProfile intervalProfile =  storageManager.retrieveIntervalFacetProfileByName(profile.getName(), false, 
                                context, securitySession);

    			// Without an id, any existing profile with the name counts as a clash.
    			if (intervalProfile == null){
    				return false;
    			}else{
    				return true;
    			}
    			
    		}
    	}catch(BaseTeamsException e){
    		e.printStackTrace();
    		return false;
    	}
    	
    }

    /**
     * Dispatches on the profile's runtime class; each accepted subclass must have a non-empty
     * interval list before SolrFacetHelper checks its intervals, called with true.
     */
    protected void validateIntervals(IntervalFacetProfile intervalProfile, TaskRequest request, 
            SecuritySession session) throws BaseTeamsException {
        if (intervalProfile instanceof NumericIntervalFacetProfile) {
            NumericIntervalFacetProfile numericIntervalProfile = (NumericIntervalFacetProfile)intervalProfile;
            if ((numericIntervalProfile.getNumericIntervalList() == null) || (numericIntervalProfile.getNumericIntervalList().isEmpty())) {
                throw new IllegalArgumentException("Numeric Interval Facet Profile has no numericIntervalList");
            }
            SolrFacetHelper.validateNumericIntervalRequestParams(numericIntervalProfile.getNumericIntervalList(), true);
        } else if (intervalProfile instanceof DateIntervalFacetProfile) {
            DateIntervalFacetProfile dateIntervalProfile = (DateIntervalFacetProfile)intervalProfile;
            if ((dateIntervalProfile.getDateIntervalList() == null) || (dateIntervalProfile.getDateIntervalList().isEmpty())) {
                throw new IllegalArgumentException("Date Interval Facet Profile has no dateIntervalList");
            }

            // Get a storage manager instance.
            // The storage manager interfaces with the database and knows all about our persistence classes.
            IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();
            StorageContext context = request.getStorageContext();
    
            // Date intervals refer to relative base and adjustment units by id, so both unit maps
            // are loaded from storage for the helper to check against.
            Map<TeamsIdentifier,RelativeDateBaseUnit> baseUnitMap =
                storageManager.retrieveRelativeDateBaseUnitMap(context, session);
            Map<TeamsIdentifier,RelativeDateAdjustmentUnit> adjustmentUnitMap =
                storageManager.retrieveRelativeDateAdjustmentUnitMap(context, session);

            SolrFacetHelper.validateDateIntervalRequestParams(dateIntervalProfile.getDateIntervalList(), 
                                                              true, baseUnitMap, adjustmentUnitMap);
        } else {
            // Any other subclass is rejected with the invalid-subclass message key, and its class
            // name appears in the message.
            throw new BaseTeamsException("message.error.intervalprofile.invalid.subclass","Unsupported Interval Facet Profile class [" + intervalProfile.getClass().getName() + "]");
        }

    } // validateIntervals

} // public abstract class IntervalFacetProfileTask
