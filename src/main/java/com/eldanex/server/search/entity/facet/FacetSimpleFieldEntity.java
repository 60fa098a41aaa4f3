/*
 * Facet field entity for simple fields. It adds nothing beyond making sure the inherited slot
 * holds a FacetSimpleFieldRequest, either the one given or a new empty one.
 */
package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetSimpleFieldRequest;

public class FacetSimpleFieldEntity extends FacetFieldEntity 
{

  public FacetSimpleFieldEntity(FacetSimpleFieldRequest facetFieldRequest)
  {
    super.setFacetFieldRequest(facetFieldRequest);
  }
  
  public FacetSimpleFieldEntity()
  {
    FacetSimpleFieldRequest transferObject = new FacetSimpleFieldRequest();
    super.setFacetFieldRequest(transferObject);
  }

}
