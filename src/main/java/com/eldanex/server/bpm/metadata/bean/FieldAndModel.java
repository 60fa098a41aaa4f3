/*
 * Pairs a field identifier with a model identifier; there are no setters, so neither changes after
 * construction.
 */
package com.eldanex.server.bpm.metadata.bean;

import com.eldanex.entity.TeamsIdentifier;

class FieldAndModel {
	private TeamsIdentifier _modelId;
	private TeamsIdentifier _fieldId;
	
	/**
	 * Leaves the model identifier null, so getModelId returns null for pairs built this way.
	 */
	public FieldAndModel(TeamsIdentifier fieldId) {
		_fieldId = fieldId;
	}
	FieldAndModel(TeamsIdentifier modelId,TeamsIdentifier fieldId) {
		_modelId = modelId;
		_fieldId = fieldId;
	}
	
	TeamsIdentifier getModelId() {
		return _modelId;
	}
	TeamsIdentifier getFieldId() {
		return _fieldId;
	}
}
