/*
 * Pairs an InheritedMetadataField definition with its own TeamsIdentifier and an optional
 * MetadataFieldEntity reference; when ids come from the storage manager's generateId, the same
 * identifier is set on both this entity and its wrapped field.
 */
package com.eldanex.server.metadata.inherited.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;

public class InheritedMetadataFieldEntity implements TeamsEntity, Cloneable {
	private TeamsIdentifier id;
	private InheritedMetadataField field;

	private MetadataFieldEntity mdField;

	/**
	 * Returns the same identifier as getId, exposing it through the TeamsEntity interface.
	 */
	public TeamsIdentifier getEntityId() {
		return id;
	}

	public TeamsIdentifier getId() {
		return id;
	}

	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	public InheritedMetadataField getField() {
		return field;
	}

	public void setField(InheritedMetadataField field) {
		this.field = field;
	}

	public MetadataFieldEntity getMdField() {
		return mdField;
	}

	public void setMdField(MetadataFieldEntity mdField) {
		this.mdField = mdField;
	}
}
