package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetNumericIntervalFieldRestriction;
import com.eldanex.search.intervalprofile.NumericInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the numeric intervals separately from the restriction until copyValueListFromEntity pushes
 * them back.
 */
public class FacetNumericIntervalFieldRestrictionEntity extends FacetFieldRestrictionEntity
{
	private List<NumericInterval>		_valueList = null;
	
	/**
	 * The default constructor.  
	 */
	public FacetNumericIntervalFieldRestrictionEntity()
	{
		FacetNumericIntervalFieldRestriction f = new FacetNumericIntervalFieldRestriction();
		super.setFacetRestriction(f);
	}

	/**
	 * Constructor that sets the internal transfer object to the one provided.
	 */
	public FacetNumericIntervalFieldRestrictionEntity(FacetNumericIntervalFieldRestriction valueList)
	{
		super.setFacetRestriction(valueList);
		// The list instance is shared with the transfer object, not copied.
		setValueList(valueList.getValueList());
	}
	
	/**
	 * Sets the collection of NumericInterval objects for this restriction
	 * @param valueList
	 */
	public void setValueList(List<NumericInterval> valueList)
	{
		this._valueList = valueList;
	}
	
	/**
	 * Returns the collection of NumericInterval objects for this restriction
	 * @return
	 */
	public List<NumericInterval> getValueList()
	{
		return this._valueList;
	}

	/**
	 * Copies the collection of the EJB representative, then makes a reference
	 * to the value list on the facet restriction
	 */
	
	public void copyValueListFromEntity()
	{
		// A fresh list keeps the restriction independent of this entity's list; a null entity list
		// becomes empty.
		List<NumericInterval> valueList = new ArrayList<NumericInterval>();
		
		if (this._valueList != null)
		{
			valueList.addAll(this._valueList);
		}
		
		FacetNumericIntervalFieldRestriction r = (FacetNumericIntervalFieldRestriction) super.getFacetRestriction();
		r.setValueList(valueList);
	}
}
