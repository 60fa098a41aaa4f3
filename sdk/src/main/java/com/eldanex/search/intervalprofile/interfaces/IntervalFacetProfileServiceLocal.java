/*
 * Declares, for in-process callers, the same interval facet profile operations as
 * IntervalFacetProfileService, with matching names, arguments, return types and BaseTeamsException
 * on all twelve methods. Profiles are addressed by TeamsIdentifier or String name, and every call
 * ends with a SecuritySession.
 */
package com.eldanex.search.intervalprofile.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalProfileConstants;
import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of the interval facet profile service (IntervalFacetProfileBean).
 */
public interface IntervalFacetProfileServiceLocal {

	/**
	 * The parameter and result are the base IntervalFacetProfile type, so a date or numeric
	 * profile may be passed, and its interval list is only reachable after a cast.
	 */
	IntervalFacetProfile createIntervalFacetProfile( IntervalFacetProfile profile, SecuritySession securitySession ) throws BaseTeamsException;

	IntervalFacetProfile updateIntervalFacetProfile( IntervalFacetProfile profile, SecuritySession securitySession ) throws BaseTeamsException;

	void deleteIntervalFacetProfile( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException;

	void lockIntervalFacetProfile( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException;

	void unlockIntervalFacetProfile( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException;

	IntervalFacetProfile retrieveIntervalFacetProfileById( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException;

	IntervalFacetProfile retrieveIntervalFacetProfileByName( String profileName, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * profileType selects ALL, DATE or NUMERIC, and getIntervalsFlag is a boxed Boolean that may
	 * be null.
	 */
	List<IntervalFacetProfile> retrieveIntervalFacetProfileList(Boolean getIntervalsFlag, IntervalProfileConstants.PROFILE_TYPES profileType, SecuritySession securitySession ) throws BaseTeamsException;

	String evaluateNumericInterval( NumericInterval numericInterval, SecuritySession securitySession ) throws BaseTeamsException;

	/**
	 * Either end of the DateInterval can be a fixed Date or a RelativeDateIntervalValue, whose
	 * unit fields share the TeamsIdentifier type with the unit ids listed below.
	 */
	String evaluateDateInterval( DateInterval dateInterval, SecuritySession securitySession ) throws BaseTeamsException;

	List<RelativeDateBaseUnit> retrieveRelativeDateBaseUnitList(SecuritySession securitySession) throws BaseTeamsException;

	List<RelativeDateAdjustmentUnit> retrieveRelativeDateAdjustmentUnitList(SecuritySession securitySession) throws BaseTeamsException;

}
