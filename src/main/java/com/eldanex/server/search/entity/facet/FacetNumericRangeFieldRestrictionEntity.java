package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetNumericRangeFieldRestriction;
import com.eldanex.search.facet.NumericRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the numeric ranges separately from the restriction until copyValueListFromEntity pushes
 * them back.
 */
public class FacetNumericRangeFieldRestrictionEntity extends FacetFieldRestrictionEntity
{
	private List<NumericRange>		_valueList = null;
	
	/**
	 * The default constructor.  
	 */
	public FacetNumericRangeFieldRestrictionEntity()
	{
		FacetNumericRangeFieldRestriction f = new FacetNumericRangeFieldRestriction();
		super.setFacetRestriction(f);
	}
	
	/**
	 * Constructor that sets the internal transfer object to the one provided.
	 */
	public FacetNumericRangeFieldRestrictionEntity(FacetNumericRangeFieldRestriction valueList)
	{
		super.setFacetRestriction(valueList);
		// The transfer object's list instance is shared, not copied.
		setValueList(valueList.getValueList());		
	}

	/**
	 * Sets the collection of NumericRange objects for this restriction
	 * @param valueList
	 */
	public void setValueList(List<NumericRange> valueList)
	{
		this._valueList = valueList;
	}
	
	/**
	 * Returns the collection of NumericRange objects for this restriction
	 * @return
	 */
	public List<NumericRange> getValueList()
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
		List<NumericRange> valueList = new ArrayList<NumericRange>();
		
		if (this._valueList != null)
		{
			valueList.addAll(this._valueList);
		}
		
		FacetNumericRangeFieldRestriction r = (FacetNumericRangeFieldRestriction) super.getFacetRestriction();
		r.setValueList(valueList);
	}
}
