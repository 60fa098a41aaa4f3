/*
 * Facet field entity for numeric ranges. Start, end and range size are held only on the wrapped
 * FacetNumericRangeFieldRequest, reached by casting the inherited request in each accessor.
 */
package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetNumericRangeFieldRequest;

public class FacetNumericRangeFieldEntity extends FacetFieldEntity
{
  public FacetNumericRangeFieldEntity()
  {
    FacetNumericRangeFieldRequest transferObject = new FacetNumericRangeFieldRequest();
    super.setFacetFieldRequest(transferObject);
  }
  
  public FacetNumericRangeFieldEntity(FacetNumericRangeFieldRequest facetFieldRequest)
  {
    super.setFacetFieldRequest(facetFieldRequest);
  }

  /**
   * Values are nullable Longs passed through unchanged, and the request set through
   * setFacetFieldRequest must be a FacetNumericRangeFieldRequest for these casts to succeed.
   */
  public Long getStart()
  {
    return ((FacetNumericRangeFieldRequest) super.getFacetFieldRequest()).getStart();
  }
  
  public void setStart(Long start)
  {
    ((FacetNumericRangeFieldRequest) super.getFacetFieldRequest()).setStart(start);
  }
  
  public Long getEnd()
  {
    return ((FacetNumericRangeFieldRequest) super.getFacetFieldRequest()).getEnd();
  }
  
  public void setEnd(Long end)
  {
    ((FacetNumericRangeFieldRequest) super.getFacetFieldRequest()).setEnd(end);
  }
  
  /**
   * Range size is a Long here, while the date range entity keeps it as a String.
   */
  public Long getRangeSize()
  {
    return ((FacetNumericRangeFieldRequest) super.getFacetFieldRequest()).getRangeSize();
  }
  
  public void setRangeSize(Long rangeSize)
  {
    ((FacetNumericRangeFieldRequest) super.getFacetFieldRequest()).setRangeSize(rangeSize);
  }
}
