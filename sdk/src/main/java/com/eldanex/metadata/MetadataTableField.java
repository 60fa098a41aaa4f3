package com.eldanex.metadata;

import javax.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A column of a metadata table: a field definition whose value is a list of rows.
 */
public class MetadataTableField extends MetadataField {

	private static final long serialVersionUID = 1L;

	/** Saved values replace all rows the asset had in the table. */
	public static final int SAVED_VALUES_BEHAVIOR_OVERWRITE = 0;

	private List<MetadataValue> _values = new ArrayList<MetadataValue>();
	@XmlTransient
	private MetadataTable _parentTable;
	private TeamsIdentifier _parentTableId;
	private Integer _metaTableSeq;
	private int _savedValuesBehaviorMode = SAVED_VALUES_BEHAVIOR_OVERWRITE;

	public MetadataTableField() {
	}

	public MetadataTableField(TeamsIdentifier id) {
		super(id);
	}

	public MetadataTableField(TeamsIdentifier id, String name) {
		super(id, name);
	}

	@Override
	public boolean isTabular() {
		return true;
	}

	/** A copy holding the same rows in a list of its own. */
	@Override
	public Object clone() {
		MetadataTableField copy = (MetadataTableField) super.clone();
		copy._values = new ArrayList<MetadataValue>(_values);
		return copy;
	}

	/** The value of the first row; null when the column has no rows. */
	@Override
	public MetadataValue getValue() {
		return _values.isEmpty() ? null : _values.get(0);
	}

	/** Replaces all rows by one row holding the value; null leaves no rows. */
	@Override
	public void setValue(MetadataValue value) {
		checkMutable();
		_values.clear();
		if (value != null) {
			_values.add(value);
		}
	}

	/** True when no row holds a value. */
	@Override
	public boolean hasNullValue() {
		for (MetadataValue value : _values) {
			if (value != null && !value.isNullValue()) {
				return false;
			}
		}
		return true;
	}

	/** The rows' values in order. */
	public MetadataValue[] getValues() {
		return _values.toArray(new MetadataValue[_values.size()]);
	}

	public void setValues(MetadataValue[] values) {
		checkMutable();
		_values = values == null ? new ArrayList<MetadataValue>() : new ArrayList<MetadataValue>(Arrays.asList(values));
	}

	/** The rows' values as a list (the list the field holds). */
	public List<MetadataValue> getListOfValues() {
		return _values;
	}

	public void setListOfValues(List<MetadataValue> values) {
		checkMutable();
		_values = values == null ? new ArrayList<MetadataValue>() : new ArrayList<MetadataValue>(values);
	}

	/** Appends a row. */
	public void addValue(MetadataValue value) {
		checkMutable();
		_values.add(value);
	}

	/** Appends a row holding the given value object (String, Number, Date, DomainValue, ...). */
	public void addValue(Object value) {
		if (value instanceof MetadataValue) {
			addValue((MetadataValue) value);
		} else {
			addValue(new MetadataValue(value));
		}
	}

	/** The value of the given row; null when the column has fewer rows. */
	public MetadataValue getValueAt(int row) {
		return row >= 0 && row < _values.size() ? _values.get(row) : null;
	}

	/** Sets the value of the given row, adding empty rows up to it where the column is shorter. */
	public void setValueAt(int row, MetadataValue value) {
		checkMutable();
		if (row < 0) {
			throw new IndexOutOfBoundsException("Row " + row + " of table field " + getId());
		}
		while (_values.size() <= row) {
			_values.add(null);
		}
		_values.set(row, value);
	}

	/** Removes all rows. */
	public void clearValues() {
		checkMutable();
		_values.clear();
	}

	/** Number of rows. */
	public int getRowCount() {
		return _values.size();
	}

	public MetadataTable getParentTable() {
		return _parentTable;
	}

	public void setParentTable(MetadataTable parentTable) {
		_parentTable = parentTable;
		if (parentTable != null) {
			_parentTableId = parentTable.getId();
		}
	}

	/** Id of the table the column belongs to. */
	public TeamsIdentifier getParentTableId() {
		return _parentTableId;
	}

	public void setParentTableId(TeamsIdentifier parentTableId) {
		checkMutable();
		_parentTableId = parentTableId;
	}

	/** Name of the table the column belongs to; null when the table is not attached. */
	public String getParentTableName() {
		return _parentTable == null ? null : _parentTable.getName();
	}

	/** Position of the column within its table. */
	public Integer getMetaTableSeq() {
		return _metaTableSeq;
	}

	/** Sets the position; setting the one it has is no change, so a frozen field allows it. */
	public void setMetaTableSeq(Integer metaTableSeq) {
		if (_metaTableSeq == null ? metaTableSeq != null : !_metaTableSeq.equals(metaTableSeq)) {
			checkMutable();
			_metaTableSeq = metaTableSeq;
		}
	}

	/** How saved values treat the rows an asset already has (SAVED_VALUES_BEHAVIOR_*). */
	public int getSavedValuesBehaviorMode() {
		return _savedValuesBehaviorMode;
	}

	public void setSavedValuesBehaviorMode(int savedValuesBehaviorMode) {
		_savedValuesBehaviorMode = savedValuesBehaviorMode;
	}
}
