package com.weldero.server.job.metadata.bean;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A metadata field id together with an optional model id that the field must belong to.
 *
 */
class FieldAndModel {
	
	private TeamsIdentifier modelId;
	
	private TeamsIdentifier fieldId;
	
	public FieldAndModel(TeamsIdentifier modelId,TeamsIdentifier fieldId)
	{
		this.modelId = modelId;
		this.fieldId = fieldId;
	}
	
	public TeamsIdentifier getModelId() {
		return modelId;
	}
	public void setModelId(TeamsIdentifier modelId) {
		this.modelId = modelId;
	}
	public TeamsIdentifier getFieldId() {
		return fieldId;
	}
	public void setFieldId(TeamsIdentifier fieldId) {
		this.fieldId = fieldId;
	}

}
