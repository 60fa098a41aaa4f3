/*
 * Holds one metadata group as a serializable bean: an id, a parent group id of the same
 * TeamsNumberIdentifier type so one group can point at another, a type string, a name and an
 * editable flag.
 */
package com.weldero.mediaanalysis.metadata;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * MediaAnalysisMetadataGroup value type of the mediaanalysis.metadata area, carried between the server and its clients.
 */
public class MediaAnalysisMetadataGroup implements Serializable {

	/**
	 * Fixed at 1L; changing it makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	/**
	 * Same type as id, so a parent reference is compared against another group's id.
	 */
	private TeamsNumberIdentifier parentGroupId;
	private TeamsNumberIdentifier id;
	private String groupName;
	private boolean editable;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public TeamsNumberIdentifier getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(TeamsNumberIdentifier parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Named getEditable rather than isEditable, unlike MediaAnalysisMetadataMapping; renaming it
	 * changes the accessor that callers and bean-based tools look up.
	 */
	public boolean getEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}


}
