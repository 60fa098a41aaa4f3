/*
 * Specialises the profile entity for numeric intervals: both constructors store a
 * NumericIntervalFacetProfile in the base class, and the list accessors cast the base's profile
 * back to that type to read or replace its list of NumericInterval values.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.search.intervalprofile.NumericIntervalFacetProfile;

import java.util.List;

/********************************************************************************
 * Data transfer object for NumericIntervalFacetProfile.
 * 
 ********************************************************************************
 */
public class NumericIntervalFacetProfileEntity extends IntervalFacetProfileEntity
{
    
    /****************************************
     * Constructor.
     ****************************************/    
    public NumericIntervalFacetProfileEntity(NumericIntervalFacetProfile numericIntervalProfile)
    {
        // The base id is still null here, so no id is copied onto the profile; a null profile is
        // stored as is, and the list accessors then throw NullPointerException.
        super.setIntervalProfile(numericIntervalProfile);
    }

    public NumericIntervalFacetProfileEntity()
    {
        // always create an underlying transfer object
        NumericIntervalFacetProfile transferObject = new NumericIntervalFacetProfile();
        super.setIntervalProfile(transferObject);
    }
    
    /****************************************
     * Java setter/getter delegates
     ****************************************/
    public List<NumericInterval> getNumericIntervalList()
    {
        // Throws ClassCastException if setIntervalProfile was later given another kind of
        // IntervalFacetProfile.
        return ((NumericIntervalFacetProfile) super.getIntervalProfile()).getNumericIntervalList();
    }

    public void setNumericIntervalList(List<NumericInterval> numericIntervalList)
    {
        ((NumericIntervalFacetProfile) super.getIntervalProfile()).setNumericIntervalList(numericIntervalList);
    }

}
