/*
 * Records where a field sits in a category, as a CategoryFieldMapId key plus a Float sequence.
 * Pass-through getters and setters read and write the ids inside the key, so callers can work with
 * category and field ids without handling the key object.
 */
package com.eldanex.metadata;

import java.io.Serializable;

/**
 * The place of a field (or table) in a category: category id, field id and sequence.
 */
public class MetadataCategoryFieldMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private CategoryFieldMapId _categoryFieldMapId;
	/**
	 * A boxed Float, so it is null until a position is set.
	 */
	private Float _fieldSequence;

	public MetadataCategoryFieldMap() {
	}

	public CategoryFieldMapId getCategoryFieldMapId() {
		return _categoryFieldMapId;
	}

	public void setCategoryFieldMapId(CategoryFieldMapId categoryFieldMapId) {
		_categoryFieldMapId = categoryFieldMapId;
	}

	/** Position of the field within the category. */
	public Float getFieldSequence() {
		return _fieldSequence;
	}

	public void setFieldSequence(Float fieldSequence) {
		_fieldSequence = fieldSequence;
	}

	public MetadataCategoryFieldMap(String categoryId, String fieldId, Float fieldSequence) {
		_categoryFieldMapId = new CategoryFieldMapId(categoryId, fieldId);
		_fieldSequence = fieldSequence;
	}

	public String getCategoryId() {
		// Returns null instead of failing when no key exists yet, as after the no-argument
		// constructor.
		return _categoryFieldMapId == null ? null : _categoryFieldMapId.getCategoryId();
	}

	public void setCategoryId(String categoryId) {
		// Writes into the key object itself, with no copy. A key handed in through
		// setCategoryFieldMapId is therefore changed for every holder of that key.
		id().setCategoryId(categoryId);
	}

	public String getFieldId() {
		return _categoryFieldMapId == null ? null : _categoryFieldMapId.getFieldId();
	}

	public void setFieldId(String fieldId) {
		id().setFieldId(fieldId);
	}

	/**
	 * Creates an empty key on first use. Only the setters call it, so a setter works on a fresh
	 * map while the getters never allocate.
	 */
	private CategoryFieldMapId id() {
		if (_categoryFieldMapId == null) {
			_categoryFieldMapId = new CategoryFieldMapId();
		}
		return _categoryFieldMapId;
	}
}
