/*
 * Carries, through Java serialization, the inherited values from one container together with that
 * container's id, name and type. Every field starts null and is filled only through its own
 * setter. No method derives one field from another or checks them against each other.
 */
package com.eldanex.metadata.inherited;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * The values an object inherits from one folder above it: the folder, its container type, and the inherited values in model order.
 */
public class InheritedMetadataCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The folder's id and its name are set separately, and nothing here keeps the two consistent.
	 */
	private TeamsIdentifier _containerId;
	private String _containerName;
	private TeamsIdentifier _containerTypeId;
	private String _containerTypeName;
	/**
	 * Null until set. The setter stores the caller's list itself rather than a copy, so later
	 * changes to that list show up here.
	 */
	private List<InheritedMetadataFieldValue> _inheritedMetadataValues;

	public InheritedMetadataCollection() {
	}

	public TeamsIdentifier getContainerId() {
		return _containerId;
	}

	public void setContainerId(TeamsIdentifier containerId) {
		_containerId = containerId;
	}

	public String getContainerName() {
		return _containerName;
	}

	public void setContainerName(String containerName) {
		_containerName = containerName;
	}

	public TeamsIdentifier getContainerTypeId() {
		return _containerTypeId;
	}

	public void setContainerTypeId(TeamsIdentifier containerTypeId) {
		_containerTypeId = containerTypeId;
	}

	public String getContainerTypeName() {
		return _containerTypeName;
	}

	public void setContainerTypeName(String containerTypeName) {
		_containerTypeName = containerTypeName;
	}

	public List<InheritedMetadataFieldValue> getInheritedMetadataValues() {
		return _inheritedMetadataValues;
	}

	public void setInheritedMetadataValues(List<InheritedMetadataFieldValue> inheritedMetadataValues) {
		_inheritedMetadataValues = inheritedMetadataValues;
	}

}
