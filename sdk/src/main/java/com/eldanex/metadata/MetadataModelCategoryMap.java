package com.eldanex.metadata;

import java.io.Serializable;

/**
 * The place of a category in a model: model id, category id and sequence.
 */
public class MetadataModelCategoryMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private ModelCategoryMapId _modelCategoryMapId;
	private Float _categorySequence;

	public MetadataModelCategoryMap() {
	}

	public ModelCategoryMapId getModelCategoryMapId() {
		return _modelCategoryMapId;
	}

	public void setModelCategoryMapId(ModelCategoryMapId modelCategoryMapId) {
		_modelCategoryMapId = modelCategoryMapId;
	}

	/** Position of the category within the model. */
	public Float getCategorySequence() {
		return _categorySequence;
	}

	public void setCategorySequence(Float categorySequence) {
		_categorySequence = categorySequence;
	}

	/** The category id first, as the server's callers give them. */
	public MetadataModelCategoryMap(String categoryId, String modelId, Float categorySequence) {
		_modelCategoryMapId = new ModelCategoryMapId(categoryId, modelId);
		_categorySequence = categorySequence;
	}

	public String getModelId() {
		return _modelCategoryMapId == null ? null : _modelCategoryMapId.getModelId();
	}

	public void setModelId(String modelId) {
		id().setModelId(modelId);
	}

	public String getCategoryId() {
		return _modelCategoryMapId == null ? null : _modelCategoryMapId.getCategoryId();
	}

	public void setCategoryId(String categoryId) {
		id().setCategoryId(categoryId);
	}

	private ModelCategoryMapId id() {
		if (_modelCategoryMapId == null) {
			_modelCategoryMapId = new ModelCategoryMapId();
		}
		return _modelCategoryMapId;
	}
}
