/*
 * Server-side wrapper that delegates every property to a MetadataModelCategoryMap bean it creates
 * itself, trimming the category and model ids on the way in. Equality and hashing use only the
 * category id and model id, so two entries for the same pair compare equal whatever their sequence
 * or map id. Replacing the inner bean changes what every accessor, equals and hashCode read.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.ModelCategoryMapId;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents the MetadataModelCategoryMapEntity entity on the
 * server side.
 */
public final class MetadataModelCategoryMapEntity implements Serializable
{
    // ****************************************************
    // ****************************************************

    public ModelCategoryMapId getModelCategoryMapId()
    {
        // Reads straight from the inner bean, so the value reflects whatever bean is currently
        // set.
        return _metadataModelCategoryMap.getModelCategoryMapId();
    }

    // ****************************************************
    // ****************************************************

    public void setModelCategoryMapId(ModelCategoryMapId modelCategoryMapId)
    {
        _metadataModelCategoryMap.setModelCategoryMapId(modelCategoryMapId);
    }

    // ****************************************************
    // ****************************************************

    public String getCategoryId()
    {
        return _metadataModelCategoryMap.getCategoryId();
    }

    // ****************************************************
    // ****************************************************

    public void setCategoryId(String categoryId)
    {
        // Stores the trimmed id, so " C1 " is stored as "C1". A null argument throws
        // NullPointerException.
        _metadataModelCategoryMap.setCategoryId(categoryId.trim());
    }

    // ****************************************************
    // ****************************************************

    public String getModelId()
    {
        return _metadataModelCategoryMap.getModelId();
    }

    // ****************************************************
    // ****************************************************

    public void setModelId(String modelId)
    {
        // Trimmed like the category id, and null throws NullPointerException, so equals compares
        // ids without surrounding spaces.
        _metadataModelCategoryMap.setModelId(modelId.trim());
    }

    // ****************************************************
    // ****************************************************

    public Float getCategorySequence()
    {
        // The sequence takes no part in equals or hashCode.
        return _metadataModelCategoryMap.getCategorySequence();
    }

    // ****************************************************
    // ****************************************************

    public void setCategorySequence(Float categorySequence)
    {
        _metadataModelCategoryMap.setCategorySequence(categorySequence);
    }

    // ****************************************************
    // ****************************************************

    public MetadataModelCategoryMap getMetadataModelCategoryMap()
    {
        return _metadataModelCategoryMap;
    }

    // ****************************************************
    // ****************************************************

    public void setMetadataModelCategoryMap(
            MetadataModelCategoryMap metadataModelCategoryMap)
    {
        // Swaps the bean that all accessors delegate to. Passing null makes every getter and
        // setter, and equals and hashCode, throw NullPointerException.
        this._metadataModelCategoryMap = metadataModelCategoryMap;
    }
    
    /**
     * Compares only category id and model id through EqualsBuilder; two null values count as
     * equal. Non-entity objects and null give false.
     */
    public boolean equals(Object object)
    {
        if (object == null) {
            return false;
        }
        if (object instanceof MetadataModelCategoryMapEntity) {
            MetadataModelCategoryMapEntity _entity = (MetadataModelCategoryMapEntity) object;
            return new EqualsBuilder().append(this.getCategoryId(),
                    _entity.getCategoryId()).append(this.getModelId(),
                    _entity.getModelId()).isEquals();
        }
        else {
            return false;
        }
    }

    public int hashCode()
    {
        // Hashes the same two fields as equals, so equal entities hash alike. Changing either id
        // while the entity sits in a hash-based collection makes it unreachable there.
        return new HashCodeBuilder()
               .append(this.getCategoryId()).append(this.getModelId())
               .toHashCode();
    }

    // ****************************************************
    // ****************************************************
    // Private Fields

    private MetadataModelCategoryMap _metadataModelCategoryMap = new MetadataModelCategoryMap();
}
