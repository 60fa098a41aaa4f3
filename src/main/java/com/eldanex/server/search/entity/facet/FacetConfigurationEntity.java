/*
 * Pairs a FacetConfiguration with a numeric id and keeps the two in step. Whenever both are
 * present, the id is copied into the configuration as a TeamsNumberIdentifier, so getEntityId can
 * read it back from the configuration.
 */
package com.eldanex.server.search.entity.facet;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class FacetConfigurationEntity implements TeamsEntity , Serializable
{
  private FacetConfiguration _facetConfiguration = null;
  private Long _id = null;
  
  public FacetConfigurationEntity()
  {
  }
  
  public  FacetConfigurationEntity(FacetConfiguration facetConfiguration, Long id)
  {
    _facetConfiguration = facetConfiguration;
    _id = id;
    // Both must be present; a null configuration or a null id leaves the configuration's own id
    // untouched.
    if (_facetConfiguration != null && _id != null)
    {
      _facetConfiguration.setId(new TeamsNumberIdentifier(_id));
    }
  }
  
  public void setId(long id)
  {
    _id = id;
    if (_facetConfiguration != null)
    {
      _facetConfiguration.setId(new TeamsNumberIdentifier(_id));
    }
  }
  
  public Long getId()
  {
    return _id;
  }
  
  public void setFacetConfiguration(FacetConfiguration facetConfiguration)
  {
    _facetConfiguration = facetConfiguration;
    if (_id != null)
    {
      _facetConfiguration.setId(new TeamsNumberIdentifier(_id));
    }
  }
  
  public FacetConfiguration getFacetConfiguration()
  {
    return _facetConfiguration;
  }

  /**
   * Reads the id from the configuration, not from _id, so it reflects whatever identifier the
   * configuration currently carries.
   */
  @Override
  public TeamsIdentifier getEntityId()
  {
    return _facetConfiguration.getId();
  }

}
