/*
 * Serializable bean that ties a field id and an identifier string to a metadata group through
 * groupId, with an editable flag.
 */
package com.weldero.mediaanalysis.metadata;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * MediaAnalysisMetadataMapping value type of the mediaanalysis.metadata area, carried between the server and its clients.
 */
public class MediaAnalysisMetadataMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldId;
	private String identifier;
	/**
	 * Same TeamsNumberIdentifier type as MediaAnalysisMetadataGroup.id, which is how a mapping
	 * refers to its group.
	 */
	private TeamsNumberIdentifier groupId;
	private boolean editable;

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public TeamsNumberIdentifier getGroupId() {
		return groupId;
	}

	public void setGroupId(TeamsNumberIdentifier groupId) {
		this.groupId = groupId;
	}

	/**
	 * Uses the is prefix for the boolean, while MediaAnalysisMetadataGroup uses getEditable.
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}


}
