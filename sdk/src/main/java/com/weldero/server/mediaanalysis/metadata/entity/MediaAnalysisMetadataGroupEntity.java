package com.weldero.server.mediaanalysis.metadata.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;

import java.io.Serializable;

/**
 * Persistent row of a Media Analysis metadata group (a named node of the metadata tree of one analysis type).
 */
public class MediaAnalysisMetadataGroupEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long parentGroupId;
	private String type;
	private String groupName;
	private boolean editable;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(Long parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Copies the group into this entity; a group without id (a new one) leaves the id to the generator.
	 */
	public void populateEntityFromGroup(MediaAnalysisMetadataGroup group) {
		setId(group.getId() == null ? null : group.getId().asLong());
		setParentGroupId(group.getParentGroupId() == null ? null : group.getParentGroupId().asLong());
		setType(group.getType());
		setGroupName(group.getGroupName());
		setEditable(group.getEditable());
	}

	/**
	 * The group value this entity holds; a top-level group has a null parent id.
	 */
	public MediaAnalysisMetadataGroup populateGroupFromEntity() {
		MediaAnalysisMetadataGroup group = new MediaAnalysisMetadataGroup();
		group.setId(id == null ? null : new TeamsNumberIdentifier(id));
		group.setParentGroupId(parentGroupId == null ? null : new TeamsNumberIdentifier(parentGroupId));
		group.setType(type);
		group.setGroupName(groupName);
		group.setEditable(editable);
		return group;
	}
}
