package com.eldanex.metadata.inherited;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataValue;

/**
 * An inherited value as an object receives it: the field (or, for a table, the table with its
 * columns) holding the value, and the key saying where it comes from. Its id is the field's id.
 */
public class InheritedMetadataFieldValue extends MetadataElement {

	private static final long serialVersionUID = 1L;

	private InheritedMetadataFieldValueID _valueId;
	private MetadataElement _metadataElement;

	public InheritedMetadataFieldValue() {
	}

	/** The id of the field (or table) the value belongs to. */
	@Override
	public TeamsIdentifier getId() {
		if (_metadataElement != null && _metadataElement.getId() != null) {
			return _metadataElement.getId();
		}
		if (super.getId() != null) {
			return super.getId();
		}
		return _valueId == null ? null : _valueId.getInheritedFieldId();
	}

	public InheritedMetadataFieldValueID getValueId() {
		return _valueId;
	}

	public void setValueId(InheritedMetadataFieldValueID valueId) {
		checkMutable();
		_valueId = valueId;
	}

	/** The field or table holding the value. */
	public MetadataElement getMetadataElement() {
		return _metadataElement;
	}

	public void setMetadataElement(MetadataElement element) {
		checkMutable();
		_metadataElement = element;
	}

	/** The field holding the value; null when the value is a table's. */
	public MetadataField getMetadataField() {
		return _metadataElement instanceof MetadataField ? (MetadataField) _metadataElement : null;
	}

	public void setMetadataField(MetadataField field) {
		setMetadataElement(field);
	}

	/** The table holding the values; null when the value is a scalar field's. */
	public MetadataTable getMetadataTable() {
		return _metadataElement instanceof MetadataTable ? (MetadataTable) _metadataElement : null;
	}

	/** Sets the value of the field; refused for a table or when no field is set. */
	public void setValue(MetadataValue value) {
		checkMutable();
		MetadataField field = getMetadataField();
		if (field == null) {
			throw new IllegalStateException("Inherited value " + getId() + " holds no scalar field");
		}
		field.setValue(value);
	}

	/** Freezes the value (and the field or table it holds). */
	public void makeElementImmutable() {
		makeImmutable();
		if (_metadataElement != null) {
			_metadataElement.makeImmutable();
		}
	}

	/** Lets the value be changed again (the field or table it holds stays as it is). */
	public void setMutable() {
		unfreeze();
	}
}
