/*
 * Adapts a MetadataCategoryFieldMap, the link between one category and one field with its
 * sequence, to a bean whose properties all read and write the wrapped map. Equality and hash code
 * use only the category id and field id, so two entities for the same pair match whatever their
 * sequence or map id.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.MetadataCategoryFieldMap;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class MetadataCategoryFieldMapEntity implements Serializable {

	private MetadataCategoryFieldMap _metadataCategoryFieldMap;

	public MetadataCategoryFieldMapEntity() {
		// Starts with an empty map so the delegating getters and setters work before any map is
		// assigned.
		_metadataCategoryFieldMap = new MetadataCategoryFieldMap();
	}

	/**
	 * @return the _metadataCategoryFieldMap
	 */
	public MetadataCategoryFieldMap getMetadataCategoryFieldMap() {
		return _metadataCategoryFieldMap;
	}

	/**
	 * @param metadataCategoryFieldMap the _metadataCategoryFieldMap to set
	 */
	public void setMetadataCategoryFieldMap(MetadataCategoryFieldMap metadataCategoryFieldMap) {
		this._metadataCategoryFieldMap = metadataCategoryFieldMap;
	}

	public CategoryFieldMapId getCategoryFieldMapId() {
		return _metadataCategoryFieldMap.getCategoryFieldMapId();
	}
	
	public void setCategoryFieldMapId(CategoryFieldMapId categoryFieldMapId) {
		_metadataCategoryFieldMap.setCategoryFieldMapId(categoryFieldMapId);
	}
	
	public String getCategoryId() {
		return _metadataCategoryFieldMap.getCategoryId();
	}

	public void setCategoryId(String categoryId) {
		// Ids are trimmed on the way in, so setting "c1 " on one entity and "c1" on another gives
		// equal category ids; a null id throws NullPointerException.
		_metadataCategoryFieldMap.setCategoryId(categoryId.trim());
	}
	
	public String getFieldId() {
		return _metadataCategoryFieldMap.getFieldId();
	}

	public void setFieldId(String fieldId) {
		_metadataCategoryFieldMap.setFieldId(fieldId.trim());
	}
		
	/**
	 * @return the field sequence
	 */
	public Float getFieldSequence() {
		return _metadataCategoryFieldMap.getFieldSequence();
	}

	/**
	 * @param fieldSequence the field sequence to set
	 */
	public void setFieldSequence(Float fieldSequence) {
		_metadataCategoryFieldMap.setFieldSequence(fieldSequence);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Only instances of this class can match, and equals and hashCode read the same two ids,
		// keeping them consistent for hash-based sets.
		if (o == null || (o instanceof MetadataCategoryFieldMapEntity) == false) {
			return false;
		}
		MetadataCategoryFieldMapEntity other = (MetadataCategoryFieldMapEntity)o;
		return new EqualsBuilder()
			.append(getCategoryId(), other.getCategoryId())
			.append(getFieldId(), other.getFieldId())
			.isEquals();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return new HashCodeBuilder()
			.append(getCategoryId())
			.append(getFieldId())
			.toHashCode();
	}
}
