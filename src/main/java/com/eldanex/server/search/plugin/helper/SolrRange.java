package com.eldanex.server.search.plugin.helper;

/**
 * Holds the start and end of a range, and whether it is a custom range, a
 * "before" range or an "after" range.
 */
public class SolrRange
{

	/**
	 * All fields start as null or false; nothing here stops more than one of the custom, before
	 * and after flags from being true at once.
	 */
	private String _rangeStart = null;
	private String _rangeEnd = null;
	private boolean _customRange = false;
	private boolean _beforeRange = false;
	private boolean _afterRange = false;

	/**
	 * Create new range
	 */
	public SolrRange()
	{
	}

	/**
	 * Create new range
	 */
	public SolrRange(String rangeStart, String rangeEnd, boolean customRange, boolean beforeRange, boolean afterRange)
	{
		this._rangeStart = rangeStart;
		this._rangeEnd = rangeEnd;
		this._customRange = customRange;
		this._beforeRange = beforeRange;
		this._afterRange = afterRange;
	}

	public String getRangeStart()
	{
		return _rangeStart;
	}

	public void setRangeStart(String rangeStart)
	{
		this._rangeStart = rangeStart;
	}

	public String getRangeEnd()
	{
		return _rangeEnd;
	}

	public void setRangeEnd(String rangeEnd)
	{
		this._rangeEnd = rangeEnd;
	}

	public boolean isCustomRange()
	{
		return _customRange;
	}

	public void setCustomRange(boolean customRange)
	{
		this._customRange = customRange;
	}

	public boolean isBeforeRange()
	{
		return _beforeRange;
	}

	public void setBeforeRange(boolean beforeRange)
	{
		this._beforeRange = beforeRange;
	}

	public boolean isAfterRange()
	{
		return _afterRange;
	}

	public void setAfterRange(boolean afterRange)
	{
		this._afterRange = afterRange;
	}

}
