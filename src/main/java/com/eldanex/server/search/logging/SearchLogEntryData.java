package com.eldanex.server.search.logging;

import com.eldanex.user.UserIdentifier;

import java.util.Date;

/**
 * Simple data container class.  This basically serves as a wrapper around
 * mutliple parameters which will be logged along with a run search.
 * having this container eliminates the need to support a larger number of 
 * parameters in the search logging methods.
 *
 */
public class SearchLogEntryData
{

    /**
     * Every field starts at null, zero or false, so a search logged without calling a setter
     * records that default rather than failing.
     */
    private UserIdentifier _userId = null;
    private Date _searchDate = null;
    /**
     * The three hit counts are kept apart; nothing in this class requires that any one of them be
     * at least another.
     */
    private long _hitCount = 0;
    private long _totalHitCount = 0;
    private long _rawHitCount = 0;
    private boolean _isUnfiltered = false;
    private boolean _isFilteredInPlugin = false;
    /**
     * Held as given with no range check; a zero here is stored as zero.
     */
    private long _maxHits = 0;
    /**
     * Stored as given; this class fixes no time unit and keeps no relation between this value and
     * the plugin duration.
     */
    private long _duration = 0;
    private long _pluginDuration = 0;


    /**
     * @return Returns the userId.
     */
    public UserIdentifier getUserId()
    {
        // Returns null when setUserId was never called.
        return _userId;
    }

    /**
     * @param userId The userId to set.
     */
    public void setUserId(final UserIdentifier userId)
    {
        this._userId = userId;
    }

    /**
     * @return Returns the searchDate.
     */
    public Date getSearchDate()
    {
        return _searchDate;
    }

    /**
     * @param searchDate The searchDate to set.
     */
    public void setSearchDate(final Date searchDate)
    {
        // The Date reference itself is stored, so a caller that later changes that Date also
        // changes what is logged.
        this._searchDate = searchDate;
    }

    /**
     * The _hitCount attribute of the SearchLogEntryData object
     *
     *
     */
    public long getHitCount()
    {
        return _hitCount;
    }

    /**
     * The _hitCount attribute of the SearchLogEntryData object
     *
     * @param hitCount The _hitCount field for this SearchLogEntryData object.
     */
    public void setHitCount(final long hitCount)
    {
        this._hitCount = hitCount;

    }

    /**
     * The _totalHitCount attribute of the SearchLogEntryData object
     *
     *
     */
    public long getTotalHitCount()
    {
        return _totalHitCount;
    }

    /**
     * The _totalHitCount attribute of the SearchLogEntryData object
     *
     * @param totalHitCount The _totalHitCount field for this SearchLogEntryData object.
     */
    public void setTotalHitCount(final long totalHitCount)
    {
        this._totalHitCount = totalHitCount;

    }

    /**
     * The _rawHitCount attribute of the SearchLogEntryData object
     *
     *
     */
    public long getRawHitCount()
    {
        return _rawHitCount;
    }

    /**
     * The _rawHitCount attribute of the SearchLogEntryData object
     *
     * @param rawHitCount The _rawHitCount field for this SearchLogEntryData object.
     */
    public void setRawHitCount(final long rawHitCount)
    {
        this._rawHitCount = rawHitCount;

    }

    /**
     * @return Returns the _isUnfiltered field for this SearchLogEntryData object.
     */
    public boolean getIsUnfiltered()
    {
        return _isUnfiltered;
    }

    /**
     * @param isUnfiltered The _isUnfiltered field to set for this SearchLogEntryData object.
     */
    public void setIsUnfiltered(final boolean isUnfiltered)
    {
        this._isUnfiltered = isUnfiltered;

    }

    /**
     * @return Returns the _isFilteredInPlugin field for this SearchLogEntryData object.
     */
    public boolean getIsFilteredInPlugin()
    {
        return _isFilteredInPlugin;
    }

    /**
     * @param isFilteredInPlugin The _isFilteredInPlugin field to set for this SearchLogEntryData object.
     */
    public void setIsFilteredInPlugin(final boolean isFilteredInPlugin)
    {
        this._isFilteredInPlugin = isFilteredInPlugin;
    }

    /**
     * Sets the _maxHits field for this SearchLogEntryData object.
     *
     * @param maxHits The new _maxHits value.
     */
    public void setMaxHits(final long maxHits)
    {
        this._maxHits = maxHits;
    }

    /**
     * Gets the _maxHits field for this SearchLogEntryData object.
     *
     * @return The _maxHits value.
     */
    public long getMaxHits()
    {
        return this._maxHits;
    }

    /**
     * Sets the _duration field for this SearchLogEntryData object.
     *
     * @param duration The new _duration value.
     */
    public void setDuration(final long duration)
    {
        this._duration = duration;
    }

    /**
     * Gets the _duration field for this SearchLogEntryData object.
     *
     * @return The _duration value.
     */
    public long getDuration()
    {
        return this._duration;
    }

    /**
     * Sets the _pluginDuration field for this SearchLogEntryData object.
     *
     * @param duration The new _pluginDuration value.
     */
    public void setPluginDuration(final long duration)
    {
        this._pluginDuration = duration;
    }

    /**
     * Gets the _pluginDuration field for this SearchLogEntryData object.
     *
     * @return The _pluginDuration value.
     */
    public long getPluginDuration()
    {
        return this._pluginDuration;
    }
}
