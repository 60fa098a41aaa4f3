/*
 * Composite key that pairs a category id with a field id. Comparison is by value on both strings,
 * so equal pairs collapse in maps and sets.
 */
package com.eldanex.metadata;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a category-to-field map entry: category id and field id.
 */
public class CategoryFieldMapId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _categoryId;
	private String _fieldId;

	public CategoryFieldMapId() {
	}

	public CategoryFieldMapId(String categoryId, String fieldId) {
		_categoryId = categoryId;
		_fieldId = fieldId;
	}

	public String getCategoryId() {
		return _categoryId;
	}

	public void setCategoryId(String categoryId) {
		_categoryId = categoryId;
	}

	public String getFieldId() {
		return _fieldId;
	}

	public void setFieldId(String fieldId) {
		_fieldId = fieldId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CategoryFieldMapId)) {
			return false;
		}
		CategoryFieldMapId other = (CategoryFieldMapId) obj;
		// Both ids must match, and null matches only null. So ("C1", null) equals ("C1", null) but
		// not ("C1", "F1").
		return Objects.equals(_categoryId, other._categoryId) && Objects.equals(_fieldId, other._fieldId);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares. Changing an id through its setters after it
		// has been put into a HashMap or HashSet leaves it in the wrong bucket.
		return Objects.hash(_categoryId, _fieldId);
	}

	@Override
	public String toString() {
		return _categoryId + "/" + _fieldId;
	}
}
