package com.eldanex.server.metadata.inherited.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValueID;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * One stored inherited value, tied to its field definition; data holds the value in string form.
 */
public class InheritedMetadataFieldValueEntity implements TeamsEntity, Cloneable {
	private String data;
	private InheritedMetadataFieldValueID id;
	private InheritedMetadataFieldValue value;

	

	/**
	 * Reached through getField().getField() to read the inheritance type and model/field ids when
	 * filtering values.
	 */
	private InheritedMetadataFieldEntity field;

	@Override
	public TeamsIdentifier getEntityId() {
		// The double cast compiles regardless of types, but succeeds at run time only if the id
		// object is a TeamsIdentifier; otherwise a ClassCastException results.
		return (TeamsIdentifier) (Object) id;
	}

	/**
	 * @return the id
	 */
	public InheritedMetadataFieldValueID getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(InheritedMetadataFieldValueID id) {
		this.id = id;
	}

	/**
	 * @return the value
	 */
	public InheritedMetadataFieldValue getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(InheritedMetadataFieldValue value) {
		this.value = value;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return the field
	 */
	public InheritedMetadataFieldEntity getField() {
		return field;
	}

	/**
	 * @param field
	 *            the field to set
	 */
	public void setField(InheritedMetadataFieldEntity field) {
		this.field = field;
	}

}
