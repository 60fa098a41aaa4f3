/*
 * Specialises the profile entity for date intervals: both constructors store a
 * DateIntervalFacetProfile in the base class, and the list accessors cast the base's profile back
 * to that type to read or replace its list of DateInterval values.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.DateIntervalFacetProfile;

import java.util.List;

/********************************************************************************
 * Data transfer object for DateIntervalFacetProfile.
 * 
 ********************************************************************************
 */
public class DateIntervalFacetProfileEntity extends IntervalFacetProfileEntity
{
    
    /****************************************
     * Constructor.
     ****************************************/    
    public DateIntervalFacetProfileEntity(DateIntervalFacetProfile dateIntervalProfile)
    {
        // The base id is still null here, so no id is copied onto the profile; a null profile is
        // stored as is, and the list accessors then throw NullPointerException.
        super.setIntervalProfile(dateIntervalProfile);
    }

    public DateIntervalFacetProfileEntity()
    {
        // always create an underlying transfer object
        DateIntervalFacetProfile transferObject = new DateIntervalFacetProfile();
        super.setIntervalProfile(transferObject);
    }
    
    /****************************************
     * Java setter/getter delegates
     ****************************************/
    public List<DateInterval> getDateIntervalList()
    {
        // Throws ClassCastException if setIntervalProfile was later given another kind of
        // IntervalFacetProfile.
        return ((DateIntervalFacetProfile) super.getIntervalProfile()).getDateIntervalList();
    }

    public void setDateIntervalList(List<DateInterval> dateIntervalList)
    {
        ((DateIntervalFacetProfile) super.getIntervalProfile()).setDateIntervalList(dateIntervalList);
    }
    
}
