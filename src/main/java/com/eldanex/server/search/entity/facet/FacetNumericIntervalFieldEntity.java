package com.eldanex.server.search.entity.facet;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.facet.FacetNumericIntervalFieldRequest;

/**
 * Entity view of a numeric interval facet request; both properties are stored on the wrapped
 * request, not on this entity.
 */
public class FacetNumericIntervalFieldEntity extends FacetFieldEntity
{

	/**
	 * The default constructor.  
	 */
	public FacetNumericIntervalFieldEntity()
	{
		FacetNumericIntervalFieldRequest f = new FacetNumericIntervalFieldRequest();
		super.setFacetFieldRequest(f);
	}		
	
	/**
	 * Passes the transfer object reference to the EJB.
	 */
	public FacetNumericIntervalFieldEntity(FacetNumericIntervalFieldRequest request)
	{
		// The request is kept by reference; the accessors cast it to
		// FacetNumericIntervalFieldRequest and fail on any other type or on null.
		super.setFacetFieldRequest(request);
	}	
	
	/**
	 * Returns the interval profile id of the facet request for this entity
	 * @return
	 */
	public TeamsIdentifier getIntervalProfileId()
	{
		FacetNumericIntervalFieldRequest request = (FacetNumericIntervalFieldRequest) super.getFacetFieldRequest();
		return request.getIntervalProfileId();
	}
	
	/**
	 * Sets the interval profile id for the facet request on this entity
	 * @param id
	 */
	public void setIntervalProfileId(TeamsIdentifier id)
	{
		FacetNumericIntervalFieldRequest request = (FacetNumericIntervalFieldRequest) super.getFacetFieldRequest();
		request.setIntervalProfileId(id);	
	}
	
	/**
	 * Returns whether the interval values are displayed by sequence 
	 * @return
	 */
	public boolean getDisplayBySequence()
	{
		// Reads the flag straight from the request, so the value seen depends on what the request
		// holds when created.
		FacetNumericIntervalFieldRequest request = (FacetNumericIntervalFieldRequest) super.getFacetFieldRequest();
		return request.isDisplayBySequence();
	}
	
	/**
	 * Sets whether the interval values are displayed by sequence
	 * @param value
	 */
	public void setDisplayBySequence(boolean value)
	{
		FacetNumericIntervalFieldRequest request = (FacetNumericIntervalFieldRequest) super.getFacetFieldRequest();
		request.setDisplayBySequence(value);	
	}
}
