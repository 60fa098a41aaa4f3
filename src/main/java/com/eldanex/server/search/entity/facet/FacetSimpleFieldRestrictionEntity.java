package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetSimpleFieldRestriction;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity form of a simple restriction: each string value is wrapped in its own value entity, in
 * the same order.
 */
public class FacetSimpleFieldRestrictionEntity extends FacetFieldRestrictionEntity
{
	private List<FacetRestrictionStringValueEntity>		_valueEntityList = null;
	
	/**
	 * The default constructor.  
	 */
	public FacetSimpleFieldRestrictionEntity()
	{
		FacetSimpleFieldRestriction f = new FacetSimpleFieldRestriction();
		super.setFacetRestriction(f);
	}
	
	/**
	 * Constructor that sets the internal transfer object to the one provided.
	 */
	public FacetSimpleFieldRestrictionEntity(FacetSimpleFieldRestriction valueList)
	{
		super.setFacetRestriction(valueList);
		// Unlike the cascading form, every value is copied and a null list gives an empty entity
		// list, with no null marker entity.
		copyValueListToEntity(valueList.getValueList());
	}

	/**
	 * Sets the collection of valueItems for the restriction.
	 */
	public void setValueEntityList(List<FacetRestrictionStringValueEntity> valueEntityList)
	{
		this._valueEntityList = valueEntityList;
	}
	
	/**
	 * Returns the collection of valueItems for the restriction.
	 * @return
	 */
	public List<FacetRestrictionStringValueEntity> getValueEntityList()
	{
		return this._valueEntityList;
	}
	
	/**
	 * Copies the collection of the EJB representative, then makes a reference
	 * to the value list on the facet restriction
	 */
	public void copyValueListFromEntity()
	{
		// Null values inside entities are passed through as null entries; for example entities
		// holding a, null, b give the list a, null, b.
		List<String> valueList = new ArrayList<String>();
		
		if (this._valueEntityList != null)
		{
			for (FacetRestrictionStringValueEntity valueEntity : _valueEntityList)
			{
				valueList.add(valueEntity.getValue());
			}
		}
		
		FacetSimpleFieldRestriction r = (FacetSimpleFieldRestriction) super.getFacetRestriction();
		r.setValueList(valueList);
	}
	
	/**
	 * Copies the value list of the transfer object onto the entity list
	 * 
	 * @param valueList
	 */
	public void copyValueListToEntity(List<String> valueList)
	{
		// The entity list is always replaced, so values from an earlier call are discarded.
		this._valueEntityList = new ArrayList<FacetRestrictionStringValueEntity>();
		
		if (valueList != null)
		{
			for (String value : valueList)
			{
				FacetRestrictionStringValueEntity entity = new FacetRestrictionStringValueEntity(value);
				this._valueEntityList.add(entity);
			}
		}
	}
}
