package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetCascadingFieldRestriction;
import com.eldanex.search.facet.HierarchicalFacetValuePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity form of a cascading restriction, holding one hierarchical path as a flat list of string
 * value entities, one per path component.
 */
public class FacetCascadingFieldRestrictionEntity extends FacetFieldRestrictionEntity
{
	private List<FacetRestrictionStringValueEntity>		_componentEntityList = null;
	
	/**
	 * The default constructor.  
	 */
	public FacetCascadingFieldRestrictionEntity()
	{
		FacetCascadingFieldRestriction f = new FacetCascadingFieldRestriction();
		super.setFacetRestriction(f);
	}
	
	/**
	 * Constructor that sets the internal transfer object to the one provided.
	 */
	public FacetCascadingFieldRestrictionEntity(FacetCascadingFieldRestriction valueList)
	{
		super.setFacetRestriction(valueList);
		
		// Only the first path of the transfer object's value list is kept; any further paths are
		// dropped, and an empty or null list leaves the component list null.
		if (valueList.getValueList() != null && !valueList.getValueList().isEmpty())
		{
			//only the first path of the list is copied
			copyValueListToEntity(valueList.getValueList().get(0));
		}
	}
	
	/**
	 * Sets the component entity list for this facet field
	 * @param cl
	 */
	public void setComponentEntityList(List<FacetRestrictionStringValueEntity> cl)
	{
		this._componentEntityList = cl;
	}
	
	/**
	 * Returns the component entity list for this facet field
	 * @return
	 */
	public List<FacetRestrictionStringValueEntity> getComponentEntityList()
	{
		return this._componentEntityList;
	}
	
	/**
	 * Copies the collection of the EJB representative, then makes a reference
	 * to the value list on the facet restriction.
	 */
	public void copyValueListFromEntity()
	{
		List<HierarchicalFacetValuePath> valueList = new ArrayList<HierarchicalFacetValuePath>();

		// A null or empty component list yields an empty value list rather than a list holding a
		// null path.
		if (this._componentEntityList != null && !this._componentEntityList.isEmpty())
		{
			//a single entity with a null value stands for an empty path
			//(see copyValueListToEntity), so it becomes a null entry here.
			if (this._componentEntityList.size() == 1 && this._componentEntityList.get(0).getValue() == null)
			{
				//use null as the only thing in the value list
				valueList.add(null);					
			}
			else
			{
				List<String> l = new ArrayList<String>();
				for (FacetRestrictionStringValueEntity entity : _componentEntityList)
				{
					l.add(entity.getValue());
				}
				
				HierarchicalFacetValuePath path = new HierarchicalFacetValuePath(l);
				valueList.add(path);
			}
		}

		// The new list replaces the restriction's value list, so later changes to the component
		// list need another call here to reach the transfer object.
		FacetCascadingFieldRestriction r = (FacetCascadingFieldRestriction) super.getFacetRestriction();
		r.setValueList(valueList);
	}
	
	
	/**
	 * Copies the value list of the transfer object onto the entity list
	 * 
	 * @param valuePath
	 */
	public void copyValueListToEntity(HierarchicalFacetValuePath valuePath)
	{
		// The list is always replaced, never appended to; for example a path of three components
		// gives three entities in the same order.
		this._componentEntityList = new ArrayList<FacetRestrictionStringValueEntity>();
		
		if (valuePath != null && valuePath.getComponentList() != null && !valuePath.getComponentList().isEmpty())
		{
			//copy the value list
			for (String value : valuePath.getComponentList())
			{
				FacetRestrictionStringValueEntity entity = new FacetRestrictionStringValueEntity(value);
				this._componentEntityList.add(entity);
			}
		}
		else
		{
			// A null or empty path is stored as one entity with a null value so that
			// copyValueListFromEntity can recognise it.
			FacetRestrictionStringValueEntity entity = new FacetRestrictionStringValueEntity(null);
			this._componentEntityList.add(entity);
		}		
	}
}
