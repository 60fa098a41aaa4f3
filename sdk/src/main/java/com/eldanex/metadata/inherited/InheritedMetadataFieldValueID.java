/*
 * A value-based key for an inherited value, made of three parts. equals and hashCode both cover
 * exactly these three fields and treat nulls as ordinary values. The key is mutable, so changing a
 * part after it has been used in a hash map or set leaves the entry in the wrong bucket.
 */
package com.eldanex.metadata.inherited;

import java.io.Serializable;
import java.util.Objects;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Key of an inherited value: the object that receives it (uoiId), the folder it comes from
 * (originatorId) and the inherited field.
 */
public class InheritedMetadataFieldValueID implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier _uoiId;
	private AssetIdentifier _originatorId;
	private TeamsIdentifier _inheritedFieldId;

	public AssetIdentifier getUoiId() {
		return _uoiId;
	}

	public void setUoiId(AssetIdentifier uoiId) {
		_uoiId = uoiId;
	}

	public AssetIdentifier getOriginatorId() {
		return _originatorId;
	}

	public void setOriginatorId(AssetIdentifier originatorId) {
		_originatorId = originatorId;
	}

	public TeamsIdentifier getInheritedFieldId() {
		return _inheritedFieldId;
	}

	public void setInheritedFieldId(TeamsIdentifier inheritedFieldId) {
		_inheritedFieldId = inheritedFieldId;
	}

	/**
	 * Equal only when all three parts match. Two null parts count as equal, and a subclass
	 * instance can pass the instanceof test.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InheritedMetadataFieldValueID)) {
			return false;
		}
		InheritedMetadataFieldValueID other = (InheritedMetadataFieldValueID) obj;
		return Objects.equals(_uoiId, other._uoiId) && Objects.equals(_originatorId, other._originatorId)
				&& Objects.equals(_inheritedFieldId, other._inheritedFieldId);
	}

	/**
	 * Built from the same three fields as equals, so equal keys hash alike; Objects.hash accepts
	 * nulls.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(_uoiId, _originatorId, _inheritedFieldId);
	}

	/**
	 * Joins the three parts' string forms with slashes; an unset part appears as the text null.
	 */
	@Override
	public String toString() {
		return _uoiId + "/" + _originatorId + "/" + _inheritedFieldId;
	}
}
