/*
 * Value key that pairs a model id with a category id. Equality and hash code use both ids and
 * handle nulls, so it can key hash maps and sets. The fields are mutable, so changing one after
 * the key is stored in a hash map leaves that entry unreachable.
 */
package com.eldanex.metadata;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a model-to-category map entry: category id and model id.
 */
public class ModelCategoryMapId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _modelId;
	private String _categoryId;

	public ModelCategoryMapId() {
	}

	/** The category id first, as the server's callers give them. */
	public ModelCategoryMapId(String categoryId, String modelId) {
		_modelId = modelId;
		_categoryId = categoryId;
	}

	public String getModelId() {
		return _modelId;
	}

	public void setModelId(String modelId) {
		_modelId = modelId;
	}

	public String getCategoryId() {
		return _categoryId;
	}

	public void setCategoryId(String categoryId) {
		_categoryId = categoryId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModelCategoryMapId)) {
			return false;
		}
		ModelCategoryMapId other = (ModelCategoryMapId) obj;
		// Both ids must match; two keys with null in the same field are equal.
		return Objects.equals(_modelId, other._modelId) && Objects.equals(_categoryId, other._categoryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_modelId, _categoryId);
	}

	@Override
	public String toString() {
		return _modelId + "/" + _categoryId;
	}
}
