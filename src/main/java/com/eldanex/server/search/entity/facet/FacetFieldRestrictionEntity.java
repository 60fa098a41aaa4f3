package com.eldanex.server.search.entity.facet;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.search.facet.FacetGenerationBehavior;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Base for facet restriction entities; subclasses set the restriction in their constructors and
 * must write their own value list back through copyValueListFromEntity.
 */
public abstract class FacetFieldRestrictionEntity implements TeamsEntity
{

	protected FacetFieldRestriction		_facetRestriction = null;	
	protected Long						_searchId = null;
	protected Long						_id = null;

	
	/**
	 * Returns the facet restriction that is supported by the EJB for this entity
	 * @return the facetField
	 */
	public FacetFieldRestriction getFacetRestriction()
	{
		return this._facetRestriction;
	}


	/**
	 * Sets the facet restriction that is supported by the EJB for this entity
	 * @param facetField the facetField to set
	 */
	public void setFacetRestriction(FacetFieldRestriction facetField)
	{
		this._facetRestriction = facetField;
	}
	

	/**
	 * Returns the id assigned to the FacetFieldRestriction record 
	 * for this entity
	 * @return
	 */
	public Long getId()
	{
		return this._id;
	}


	/**
	 * Sets the id assigned to the FacetFieldRestriction record 
	 * for this entity
	 * @param id
	 */
	public void setId(Long id)
	{
		this._id = id;
	}
	
	
	/**
	 * Returns the facet field restriction's search id
	 * @return
	 */
	public Long getSearchId()
	{
		return this._searchId;
	}

	/**
	 * Sets the facet field restriction's search id
	 * @param searchId
	 */
	public void setSearchId(Long searchId)
	{
		this._searchId = searchId;
	}	
	
	
	/**
	 * Returns the metadata field id from the Facet Restriction
	 */
	public TeamsIdentifier getFieldId()
	{
		// Field id and generation behavior delegate to the restriction, which throws
		// NullPointerException if no restriction has been set.
		return getFacetRestriction().getFieldId();
	}
	
	/**
	 * Sets the metadata field id to the Facet Restriction
	 * @param fieldId
	 */
	public void setFieldId(TeamsIdentifier fieldId)
	{
		getFacetRestriction().setFieldId(fieldId);
		
	}
	
	/**
	 * Returns the facet generation behavior
	 */
	public FacetGenerationBehavior getFacetGenerationBehavior()
	{
		return getFacetRestriction().getFacetGenerationBehavior();
	}
	
	/**
	 * Sets the facet generation behavior
	 * @param behavior
	 */
	public void setFacetGenerationBehavior(FacetGenerationBehavior behavior)
	{
		getFacetRestriction().setFacetGenerationBehavior(behavior);
		
	}
	
	
	@Override
	public TeamsIdentifier getEntityId()
	{
		// No id means the record has not been assigned one yet, so no entity identifier is
		// returned; the identifier is built anew on each call.
		if(getId() != null)
		{
			return new TeamsNumberIdentifier(getId());
		}
		
		return null;
	}
	
	/**
	 * Must be called before the restriction is used, since subclasses keep values on the entity
	 * and only this call replaces the restriction's value list with them.
	 */
	public abstract void copyValueListFromEntity();
}
