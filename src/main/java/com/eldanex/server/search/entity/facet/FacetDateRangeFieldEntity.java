/*
 * Facet field entity for date ranges. Start, end and range size live only on the wrapped
 * FacetDateRangeFieldRequest, and each accessor casts the inherited request to that type and
 * delegates to it.
 */
package com.eldanex.server.search.entity.facet;

import com.eldanex.search.facet.FacetDateRangeFieldRequest;

import java.util.Date;

public class FacetDateRangeFieldEntity extends FacetFieldEntity 
{

  public FacetDateRangeFieldEntity(FacetDateRangeFieldRequest facetFieldRequest)
  {
    super.setFacetFieldRequest(facetFieldRequest);
  }
  
  public FacetDateRangeFieldEntity()
  {
    FacetDateRangeFieldRequest transferObject 
      = new FacetDateRangeFieldRequest();
    super.setFacetFieldRequest(transferObject);
  }
  
  /**
   * These casts require the request set through setFacetFieldRequest to be a
   * FacetDateRangeFieldRequest; any other request type fails with ClassCastException.
   */
  public Date getStart()
  {
    return ((FacetDateRangeFieldRequest) super.getFacetFieldRequest()).getStart();
  }
  
  public void setStart(Date start)
  {
    ((FacetDateRangeFieldRequest) super.getFacetFieldRequest()).setStart(start);
  }
  
  public Date getEnd()
  {
    return ((FacetDateRangeFieldRequest) super.getFacetFieldRequest()).getEnd();
  }
  
  public void setEnd(Date end)
  {
    ((FacetDateRangeFieldRequest) super.getFacetFieldRequest()).setEnd(end);
  }
  
  /**
   * Range size is kept as a String here, unlike the Long used by the numeric range entity.
   */
  public String getRangeSize()
  {
    return ((FacetDateRangeFieldRequest) super.getFacetFieldRequest()).getRangeSize();
  }
  
  public void setRangeSize(String rangeSize)
  {
    ((FacetDateRangeFieldRequest) super.getFacetFieldRequest()).setRangeSize(rangeSize);
  }

}
