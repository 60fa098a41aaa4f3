package com.eldanex.server.search.entity.facet;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.facet.FacetDateIntervalFieldRequest;

/**
 * Entity view of a date interval facet request; both properties live on the wrapped request, so no
 * state is kept here.
 */
public class FacetDateIntervalFieldEntity extends FacetFieldEntity
{

	/**
	 * The default constructor.  
	 */
	public FacetDateIntervalFieldEntity()
	{
		FacetDateIntervalFieldRequest f = new FacetDateIntervalFieldRequest();
		super.setFacetFieldRequest(f);
	}		
	
	/**
	 * Passes the transfer object reference to the EJB.
	 */
	public FacetDateIntervalFieldEntity(FacetDateIntervalFieldRequest request)
	{
		// The request is kept by reference; later accessors cast it to
		// FacetDateIntervalFieldRequest and fail on another request type or null.
		super.setFacetFieldRequest(request);
	}	
	
	/**
	 * Returns the interval profile id of the facet request for this entity
	 * @return
	 */
	public TeamsIdentifier getIntervalProfileId()
	{
		FacetDateIntervalFieldRequest request = (FacetDateIntervalFieldRequest) super.getFacetFieldRequest();
		return request.getIntervalProfileId();
	}
	
	/**
	 * Sets the interval profile id for the facet request on this entity
	 * @param id
	 */
	public void setIntervalProfileId(TeamsIdentifier id)
	{
		FacetDateIntervalFieldRequest request = (FacetDateIntervalFieldRequest) super.getFacetFieldRequest();
		request.setIntervalProfileId(id);	
	}
	
	/**
	 * Returns whether the interval values are displayed by sequence 
	 * @return
	 */
	public boolean getDisplayBySequence()
	{
		// The flag is read straight from the request, so its default is whatever the request holds
		// when created.
		FacetDateIntervalFieldRequest request = (FacetDateIntervalFieldRequest) super.getFacetFieldRequest();
		return request.isDisplayBySequence();	
	}
	
	/**
	 * Sets whether the interval values are displayed by sequence
	 * @param value
	 */
	public void setDisplayBySequence(boolean value)
	{
		FacetDateIntervalFieldRequest request = (FacetDateIntervalFieldRequest) super.getFacetFieldRequest();
		request.setDisplayBySequence(value);	
	}	
}
