package com.eldanex.metadata.trigger;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A changed field of an asset, as passed to the job its change triggers: the field, its model, and
 * its old and new values (of type T).
 */
public abstract class MetadataTriggerField<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _metadataFieldId;
	private String _name;
	private String _dataType;
	private TeamsIdentifier _modelId;
	private T _oldValue;
	private T _newValue;

	public TeamsIdentifier getMetadataFieldId() {
		return _metadataFieldId;
	}

	public void setMetadataFieldId(TeamsIdentifier metadataFieldId) {
		_metadataFieldId = metadataFieldId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDataType() {
		return _dataType;
	}

	public void setDataType(String dataType) {
		_dataType = dataType;
	}

	/** Model of the asset. */
	public TeamsIdentifier getModelId() {
		return _modelId;
	}

	public void setModelId(TeamsIdentifier modelId) {
		_modelId = modelId;
	}

	public T getOldValue() {
		return _oldValue;
	}

	public void setOldValue(T oldValue) {
		_oldValue = oldValue;
	}

	public T getNewValue() {
		return _newValue;
	}

	public void setNewValue(T newValue) {
		_newValue = newValue;
	}
}
