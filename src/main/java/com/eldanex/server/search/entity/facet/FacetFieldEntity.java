/*
 * Abstract base for facet field entities. It stores a FacetFieldRequest plus an id, a
 * configuration id and a sequence number, while the field id and the multi-select flag are
 * delegated to the request. Subclasses install a request of their own type in their constructors
 * and add typed accessors over it.
 */
package com.eldanex.server.search.entity.facet;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Lists the concrete subclasses so JAXB can bind them when a FacetFieldEntity is marshalled or
 * unmarshalled polymorphically.
 */
@XmlSeeAlso({FacetSimpleFieldEntity.class, FacetNumericRangeFieldEntity.class, FacetDateRangeFieldEntity.class, FacetCascadingFieldEntity.class})
public abstract class FacetFieldEntity implements TeamsEntity, Serializable
{
  protected FacetFieldRequest _facetFieldRequest = null;
  protected Long _id;
  protected Long _configId = null;
  protected Long _seq = null;
  
  public FacetFieldEntity()
  {
    
  }
  
  // Takes a primitive long, so after this call _id is never null.
  public void setId(long id)
  {
    _id = id;
  }
  
  public Long getId()
  {
    return _id;
  }
  
  @Override
  public TeamsNumberIdentifier getEntityId()
  {
    if(this.getId() != null)
    {
      return new TeamsNumberIdentifier(this.getId());
    }
    
    return null;
  }

  public FacetFieldRequest getFacetFieldRequest()
  {
    return _facetFieldRequest;
  }

  public void setFacetFieldRequest(FacetFieldRequest _facetFieldRequest)
  {
    this._facetFieldRequest = _facetFieldRequest;
  }
  
  public Long getConfigId()
  {
    return _configId;
  }

  public void setConfigId(Long _configId)
  {
    this._configId = _configId;
  }

  public Long getSeq()
  {
    return _seq;
  }

  public void setSeq(Long _seq)
  {
    this._seq = _seq;
  }
  
  // These delegators need a request to be set; every subclass constructor sets one, but the
  // no-argument constructor of this class does not.
  public TeamsIdentifier getFieldId()
  {
    return this.getFacetFieldRequest().getFieldId();  
  }

  public void setFieldId(TeamsIdentifier fieldId)
  {
    this.getFacetFieldRequest().setFieldId(fieldId);
  }
  
  public boolean getMultiSelect()
  {
    return this.getFacetFieldRequest().isMultiSelect();
  }

  public void setMultiSelect(boolean multiSelect)
  {
    this.getFacetFieldRequest().setMultiSelect(multiSelect);
  }


}
