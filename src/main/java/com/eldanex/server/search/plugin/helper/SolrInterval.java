package com.eldanex.server.search.plugin.helper;

/**
 * The Class SolrInterval.
 */
public class SolrInterval
{
    /** The interval start. */
    private String _intervalStart = null;
    
    /** The interval end. */
    private String _intervalEnd = null;
    
    /** The custom range. */
    private boolean _customRange = false;
    
    /** The start inclusive. */
    private boolean _startInclusive = false;
    
    /** The end inclusive. */
    private boolean _endInclusive = false;
    
    /**
     * Instantiates a new solr interval.
     */
    public SolrInterval()
    {
    }
    
    /**
     * Instantiates a new solr interval.
     *
     * @param intervalStart the interval start
     * @param intervalEnd the interval end
     * @param customRange the custom range
     * @param startInclusive the start inclusive
     * @param endInclusive the end inclusive
     */
    public SolrInterval(String intervalStart, String intervalEnd, boolean customRange, boolean startInclusive, boolean endInclusive)
    {
        // Bounds are kept as strings and not parsed, so no ordering between start and end is
        // checked.
        _intervalStart = intervalStart;
        _intervalEnd = intervalEnd;
        // All three flags default to false with the no-arg constructor. Both bounds are then
        // exclusive and the range is not custom.
        _customRange = customRange;
        _startInclusive = startInclusive;
        _endInclusive = endInclusive;
    }
    /**
     * Null until set when built with the no-arg constructor.
     */
    public String getIntervalStart()
    {
        return _intervalStart;
    }
    public void setIntervalStart(String intervalStart)
    {
        _intervalStart = intervalStart;
    }
    public String getIntervalEnd()
    {
        return _intervalEnd;
    }
    public void setIntervalEnd(String intervalEnd)
    {
        _intervalEnd = intervalEnd;
    }
    public boolean isCustomRange()
    {
        return _customRange;
    }
    public void setCustomRange(boolean customRange)
    {
        _customRange = customRange;
    }
    /**
     * Holds only the flag. Turning it into a [ or { bracket is left to the caller.
     */
    public boolean isStartInclusive()
    {
        return _startInclusive;
    }
    public void setStartInclusive(boolean startInclusive)
    {
        _startInclusive = startInclusive;
    }
    public boolean isEndInclusive()
    {
        return _endInclusive;
    }
    public void setEndInclusive(boolean endInclusive)
    {
        _endInclusive = endInclusive;
    }
    
}
