/*
 * Exposes a NumericInterval as an IntervalEntity by forwarding the label, start and end values and
 * their inclusive flags to one held instance. The no-argument constructor creates an empty
 * NumericInterval so the setters work at once. The other constructor and setNumericInterval adopt
 * the caller's instance, so this entity and the caller share it.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.search.intervalprofile.NumericInterval;

/********************************************************************************
 * Data transfer object for a single numeric range interval. It wraps an
 * instance of the NumericInterval class and delegates its properties to it.
 * 
 ********************************************************************************
 */
public class NumericIntervalEntity extends IntervalEntity
{

    /**
     * Package-private; null only if null was passed in, and then each delegate throws
     * NullPointerException.
     */
    NumericInterval _numericInterval = null;

    /************************************************
     * Constructor
     ************************************************/
    public NumericIntervalEntity()
    {
        _numericInterval = new NumericInterval();
    }

    /************************************************
     * Constructor
     ************************************************/
    public NumericIntervalEntity(NumericInterval numericInterval)
    {
        // Keeps the caller's instance, not a copy.
        _numericInterval = numericInterval;
    }
    
    /************************************************
     * Getter/setter for the wrapped interval
     ************************************************/

    public NumericInterval getNumericInterval()
    {
        return _numericInterval;
    }

    public void setNumericInterval(NumericInterval numericInterval)
    {
        // Replaces the target of all delegates; values set earlier stay on the previous
        // NumericInterval.
        _numericInterval = numericInterval;
    }
    

    /************************************************
     * Java setter/getter delegates
     ************************************************/

   
    public String getIntervalLabel()
    {
        return _numericInterval.getIntervalLabel();
    }

    public void setIntervalLabel(String intervalLabel)
    {
        _numericInterval.setIntervalLabel(intervalLabel);
    }

    /**
     * The bounds are boxed Long values, so null is passed through unchanged in both directions.
     */
    public Long getStartValue()
    {
        return _numericInterval.getStartValue();
    }

    public void setStartValue(Long startValue)
    {
        _numericInterval.setStartValue(startValue);
    }

    public Long getEndValue()
    {
        return _numericInterval.getEndValue();
    }

    public void setEndValue(Long endValue)
    {
        _numericInterval.setEndValue(endValue);
    }

    /**
     * Forwards to isStartInclusive; the get prefix still pairs with setStartInclusive to form the
     * bean property startInclusive, and the same holds for endInclusive below.
     */
    public boolean getStartInclusive()
    {
        return _numericInterval.isStartInclusive();
    }

    public void setStartInclusive(boolean startInclusive)
    {
        _numericInterval.setStartInclusive(startInclusive);
    }

    public boolean getEndInclusive()
    {
        return _numericInterval.isEndInclusive();
    }

    public void setEndInclusive(boolean endInclusive)
    {
        _numericInterval.setEndInclusive(endInclusive);
    }
   
}
