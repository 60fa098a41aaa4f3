package com.eldanex.metadata;

import javax.xml.bind.Unmarshaller;

import java.util.ArrayList;
import java.util.List;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A metadata table: the columns (table fields) whose values form the rows of one database table.
 */
public class MetadataTable extends MetadataCollection {

	private static final long serialVersionUID = 1L;

	public MetadataTable() {
	}

	public MetadataTable(TeamsIdentifier id, String name) {
		super(id, name);
	}

	@Override
	public boolean isTabular() {
		return true;
	}

	/** Adds a column and makes this table its parent. */
	@Override
	public void addMetadataElement(MetadataElement element) {
		super.addMetadataElement(element);
		if (element instanceof MetadataTableField) {
			((MetadataTableField) element).setParentTable(this);
		}
	}

	/** Attaches the columns to this table once it has been read from XML. */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		for (MetadataElement e : getMetadataElementList()) {
			if (e instanceof MetadataTableField) {
				((MetadataTableField) e).setParentTable(this);
			}
		}
	}

	/** The columns of the table, in order. */
	public MetadataTableField[] getTableFields() {
		List<MetadataTableField> fields = new ArrayList<MetadataTableField>();
		for (MetadataElement e : getMetadataElementList()) {
			if (e instanceof MetadataTableField) {
				fields.add((MetadataTableField) e);
			}
		}
		return fields.toArray(new MetadataTableField[fields.size()]);
	}

	/** Replaces the columns of the table. */
	public void setTableFields(List<MetadataTableField> tableFields) {
		setMetadataElements(tableFields);
	}
}
