/*
 * Exposes a DateInterval as an IntervalEntity by holding one instance and forwarding the label,
 * fixed start and end dates and relative start and end values to it, so each getter and setter
 * reads or writes the wrapped object itself. The no-argument constructor creates a fresh
 * DateInterval so the setters work at once. The other constructor and setDateInterval adopt the
 * caller's instance, and a null there makes each delegate throw NullPointerException.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.RelativeDateIntervalValue;

import java.util.Date;

/********************************************************************************
 * Data transfer object for a single date interval. It wraps an instance of
 * the DateInterval class and delegates its properties to it.
 * 
 ********************************************************************************
 */
public class DateIntervalEntity extends IntervalEntity
{
    
    /**
     * Package-private and shared with any caller of getDateInterval, so a change made through
     * either path is seen by both.
     */
    DateInterval _dateInterval = null;

    /************************************************
     * Constructor
     ************************************************/
    public DateIntervalEntity()
    {
        // Lets an empty entity be filled through the setters alone.
        _dateInterval = new DateInterval();
    }

    /************************************************
     * Constructor
     ************************************************/
    public DateIntervalEntity(DateInterval dateInterval)
    {
        // Keeps the caller's instance, not a copy.
        _dateInterval = dateInterval;
    }

    /************************************************
     * Getter/setter for the wrapped interval
     ************************************************/

    public DateInterval getDateInterval()
    {
        return _dateInterval;
    }

    /**
     * Replaces the target of all delegates; values set earlier through this entity stay on the
     * previous DateInterval.
     */
    public void setDateInterval(DateInterval dateInterval)
    {
        _dateInterval = dateInterval;
    }

    /************************************************
     * Java setter/getter delegates
     ************************************************/

    public String getIntervalLabel()
    {
        return _dateInterval.getIntervalLabel();
    }

    public void setIntervalLabel(String intervalLabel)
    {
        _dateInterval.setIntervalLabel(intervalLabel);
    }

    /**
     * Fixed and relative start dates are separate properties of the wrapped interval, and this
     * class does not keep them mutually exclusive.
     */
    public Date getFixedStartDate()
    {
        return _dateInterval.getFixedStartDate();
    }

    public void setFixedStartDate(Date fixedStartDate)
    {
        _dateInterval.setFixedStartDate(fixedStartDate);
    }

    public RelativeDateIntervalValue getRelativeStartDate()
    {
        return _dateInterval.getRelativeStartDate();
    }

    public void setRelativeStartDate(RelativeDateIntervalValue relativeStartDate)
    {
        _dateInterval.setRelativeStartDate(relativeStartDate);
    }

    public Date getFixedEndDate()
    {
        return _dateInterval.getFixedEndDate();
    }

    public void setFixedEndDate(Date fixedEndDate)
    {
        _dateInterval.setFixedEndDate(fixedEndDate);
    }

    public RelativeDateIntervalValue getRelativeEndDate()
    {
        return _dateInterval.getRelativeEndDate();
    }

    public void setRelativeEndDate(RelativeDateIntervalValue relativeEndDate)
    {
        _dateInterval.setRelativeEndDate(relativeEndDate);
    }

}
