package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A type of container: its model, allowed children and parents, and restrictions.
 */
public class ContainerType implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	private TeamsIdentifier metadataModelId;
	private TeamsIdentifier previewId;
	private TeamsIdentifier thumbNailId;
	private List<TeamsIdentifier> childTypes;
	private List<TeamsIdentifier> parentTypes;
	private List<TeamsNumberIdentifier> allowableUserGroups;
	private boolean assets;
	private boolean containerChildrenRestricted;
	private boolean inactive;
	private boolean restrictedToHaveSingleParent;
	private boolean root;
	private boolean userGroupsRestricted;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the metadataModelId. */
	public TeamsIdentifier getMetadataModelId() {
		return metadataModelId;
	}

	/** Sets the metadataModelId. */
	public void setMetadataModelId(TeamsIdentifier metadataModelId) {
		this.metadataModelId = metadataModelId;
	}

	/** Returns the previewId. */
	public TeamsIdentifier getPreviewId() {
		return previewId;
	}

	/** Sets the previewId. */
	public void setPreviewId(TeamsIdentifier previewId) {
		this.previewId = previewId;
	}

	/** Returns the thumbNailId. */
	public TeamsIdentifier getThumbNailId() {
		return thumbNailId;
	}

	/** Sets the thumbNailId. */
	public void setThumbNailId(TeamsIdentifier thumbNailId) {
		this.thumbNailId = thumbNailId;
	}

	/** Returns the childTypes. */
	public List<TeamsIdentifier> getChildTypes() {
		return childTypes;
	}

	/** Sets the childTypes. */
	public void setChildTypes(List<TeamsIdentifier> childTypes) {
		this.childTypes = childTypes;
	}

	/** Returns the parentTypes. */
	public List<TeamsIdentifier> getParentTypes() {
		return parentTypes;
	}

	/** Sets the parentTypes. */
	public void setParentTypes(List<TeamsIdentifier> parentTypes) {
		this.parentTypes = parentTypes;
	}

	/** Returns the allowableUserGroups. */
	public List<TeamsNumberIdentifier> getAllowableUserGroups() {
		return allowableUserGroups;
	}

	/** Sets the allowableUserGroups. */
	public void setAllowableUserGroups(List<TeamsNumberIdentifier> allowableUserGroups) {
		this.allowableUserGroups = allowableUserGroups;
	}

	/** Returns the assets. */
	public boolean isAssets() {
		return assets;
	}

	/** Sets the assets. */
	public void setAssets(boolean assets) {
		this.assets = assets;
	}

	/** Returns the containerChildrenRestricted. */
	public boolean isContainerChildrenRestricted() {
		return containerChildrenRestricted;
	}

	/** Sets the containerChildrenRestricted. */
	public void setContainerChildrenRestricted(boolean containerChildrenRestricted) {
		this.containerChildrenRestricted = containerChildrenRestricted;
	}

	/** Returns the inactive. */
	public boolean isInactive() {
		return inactive;
	}

	/** Sets the inactive. */
	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	/** Returns the restrictedToHaveSingleParent. */
	public boolean isRestrictedToHaveSingleParent() {
		return restrictedToHaveSingleParent;
	}

	/** Sets the restrictedToHaveSingleParent. */
	public void setRestrictedToHaveSingleParent(boolean restrictedToHaveSingleParent) {
		this.restrictedToHaveSingleParent = restrictedToHaveSingleParent;
	}

	/** Returns the root. */
	public boolean isRoot() {
		return root;
	}

	/** Sets the root. */
	public void setRoot(boolean root) {
		this.root = root;
	}

	/** Returns the userGroupsRestricted. */
	public boolean isUserGroupsRestricted() {
		return userGroupsRestricted;
	}

	/** Sets the userGroupsRestricted. */
	public void setUserGroupsRestricted(boolean userGroupsRestricted) {
		this.userGroupsRestricted = userGroupsRestricted;
	}

public ContainerType() {
	this.childTypes = new ArrayList<TeamsIdentifier>();
	this.parentTypes = new ArrayList<TeamsIdentifier>();
	this.allowableUserGroups = new ArrayList<TeamsNumberIdentifier>();
}
}
