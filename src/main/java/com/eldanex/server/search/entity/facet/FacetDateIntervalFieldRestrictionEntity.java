package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetDateIntervalFieldRestriction;
import com.eldanex.search.intervalprofile.DateInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the date intervals separately from the restriction until copyValueListFromEntity pushes
 * them back.
 */
public class FacetDateIntervalFieldRestrictionEntity extends FacetFieldRestrictionEntity
{
	private List<DateInterval>		_valueList = null;
	
	/**
	 * The default constructor.  
	 */
	public FacetDateIntervalFieldRestrictionEntity()
	{
		FacetDateIntervalFieldRestriction f = new FacetDateIntervalFieldRestriction();
		super.setFacetRestriction(f);
	}
	
	/**
	 * Constructor that sets the internal transfer object to the one provided.
	 */
	public FacetDateIntervalFieldRestrictionEntity(FacetDateIntervalFieldRestriction valueList)
	{
		super.setFacetRestriction(valueList);
		// The constructor shares the transfer object's list instance rather than copying it, so
		// edits through getValueList also change the transfer object's list.
		setValueList(valueList.getValueList());
	}
	
	/**
	 * Sets the collection of DateInterval objects for this restriction
	 * @param valueList
	 */
	public void setValueList(List<DateInterval> valueList)
	{
		this._valueList = valueList;
	}
	
	/**
	 * Returns the collection of DateInterval objects for this restriction
	 * @return
	 */
	public List<DateInterval> getValueList()
	{
		return this._valueList;
	}
	
	/**
	 * Copies the collection of the EJB representative, then makes a reference
	 * to the value list on the facet restriction
	 */
	public void copyValueListFromEntity()
	{
		// A fresh list is built so the restriction does not share this entity's list; a null
		// entity list becomes an empty list, not null.
		List<DateInterval> valueList = new ArrayList<DateInterval>();
		
		if (this._valueList != null)
		{
			valueList.addAll(this._valueList);
		}
		
		FacetDateIntervalFieldRestriction r = (FacetDateIntervalFieldRestriction) super.getFacetRestriction();
		r.setValueList(valueList);
	}
}
