package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.DateRange;
import com.eldanex.search.facet.FacetDateRangeFieldRestriction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the date ranges separately from the restriction until copyValueListFromEntity pushes them
 * back.
 */
public class FacetDateRangeFieldRestrictionEntity extends FacetFieldRestrictionEntity
{
	private List<DateRange>		_valueList = null;
	
	/**
	 * The default constructor.  
	 */
	public FacetDateRangeFieldRestrictionEntity()
	{
		FacetDateRangeFieldRestriction f = new FacetDateRangeFieldRestriction();
		super.setFacetRestriction(f);
	}
	
	/**
	 * Constructor that sets the internal transfer object to the one provided.
	 */
	public FacetDateRangeFieldRestrictionEntity(FacetDateRangeFieldRestriction valueList)
	{
		super.setFacetRestriction(valueList);
		// The transfer object's list instance is shared, not copied; edits through getValueList
		// reach the transfer object.
		setValueList(valueList.getValueList());
	}
	
	/**
	 * Sets the collection of DateRange objects for this restriction
	 * @param valueList
	 */
	public void setValueList(List<DateRange> valueList)
	{
		this._valueList = valueList;
	}
	
	/**
	 * Returns the collection of DateRange objects for this restriction
	 * @return
	 */
	public List<DateRange> getValueList()
	{
		return this._valueList;
	}

	/**
	 * Copies the collection of the EJB representative, then makes a reference
	 * to the value list on the facet restriction
	 */
	public void copyValueListFromEntity()
	{
		// A fresh list decouples the restriction from this entity's list; a null entity list is
		// sent as an empty list.
		List<DateRange> valueList = new ArrayList<DateRange>();
		
		if (this._valueList != null)
		{
			valueList.addAll(this._valueList);
		}
		
		FacetDateRangeFieldRestriction r = (FacetDateRangeFieldRestriction) super.getFacetRestriction();
		r.setValueList(valueList);
	}
}
