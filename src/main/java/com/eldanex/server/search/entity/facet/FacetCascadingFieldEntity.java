/*
 * Facet field entity for cascading fields. Both constructors leave a FacetCascadingFieldRequest in
 * the inherited slot, either the one passed in or a fresh empty one.
 */
package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetCascadingFieldRequest;

public class FacetCascadingFieldEntity  extends FacetFieldEntity 
{
  
  public FacetCascadingFieldEntity(FacetCascadingFieldRequest facetFieldRequest)
  {
    super.setFacetFieldRequest(facetFieldRequest);
  }
  
  public FacetCascadingFieldEntity()
  {
    FacetCascadingFieldRequest transferObject = new FacetCascadingFieldRequest();
    super.setFacetFieldRequest(transferObject);
  }

}
