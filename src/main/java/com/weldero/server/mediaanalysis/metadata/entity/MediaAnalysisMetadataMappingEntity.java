/*
 * Persistent form of a media analysis metadata mapping, tying an identifier and a field id to a
 * group and an editable flag. It converts both ways with the shared mapping object, turning the
 * group id between its number form and the string-based identifier through TeamsIdentifierHelper.
 */
package com.weldero.server.mediaanalysis.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;

import java.io.Serializable;

/**
 * The mapping between a Media Analysis metadata identifier and a field.
 */
public class MediaAnalysisMetadataMappingEntity implements Serializable{
	
	private String fieldId;
	private String identifier;
	private TeamsIdentifier groupId;
	private boolean isEditable;
	
	public String getFieldId() {
		return fieldId;
	}
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String tagName) {
		this.identifier = tagName;
	}
	public TeamsIdentifier getGroupId() {
		return groupId;
	}
	public void setGroupId(TeamsIdentifier groupId) {
		this.groupId = groupId;
	}
	public boolean isEditable() {
		return isEditable;
	}
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}
	
	/**
	 * True only for the exact same class with fieldId, identifier and groupId all set here and
	 * equal, and the same editable flag.
	 */
	public boolean equals(Object object) {
		boolean result = false;

		if (object == null ||
				object.getClass() != this.getClass()) {
			result = false;
		}
		else {
			MediaAnalysisMetadataMappingEntity mediaAnalysisMetadataMappingEntity =
				(MediaAnalysisMetadataMappingEntity) object;

			if (fieldId != null &&
					fieldId.equals(
						mediaAnalysisMetadataMappingEntity.getFieldId()) &&
					identifier != null &&
					identifier.equals(
						mediaAnalysisMetadataMappingEntity.getIdentifier()) &&
					groupId != null &&
					groupId.equals(
							mediaAnalysisMetadataMappingEntity.getGroupId()) &&
					isEditable == mediaAnalysisMetadataMappingEntity.isEditable()) {
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fieldId == null) ? 0 : fieldId.hashCode());
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		// The editable flag adds Boolean.hashCode, 1231 for true and 1237 for false, after the
		// three null-safe field hashes.
		result = prime * result + Boolean.hashCode(isEditable);
		return result;
	}

	/**
	 * The mapping's group id must be set: the helper calls asLong on it, so a null group id throws
	 * a NullPointerException before the editable flag is copied.
	 */
	public void populateEntityFromMapping(MediaAnalysisMetadataMapping mapping) {		
		setFieldId(mapping.getFieldId());
		setIdentifier(mapping.getIdentifier());
		setGroupId(TeamsIdentifierHelper.toTeamsIdentifier(mapping.getGroupId()));
		setEditable(mapping.isEditable());
	}
	
	/**
	 * Builds a new mapping on each call; a group id that is null or whose text is not a decimal
	 * number makes the helper throw.
	 */
	public MediaAnalysisMetadataMapping populateMappingFromEntity() {
		// create the mapping object
		MediaAnalysisMetadataMapping mapping =
			new MediaAnalysisMetadataMapping();
		mapping.setFieldId(getFieldId());
		mapping.setIdentifier(getIdentifier());
		mapping.setGroupId(TeamsIdentifierHelper.toTeamsNumberIdentifier(getGroupId()));
		mapping.setEditable(isEditable());
		
		return mapping;
	}
}
