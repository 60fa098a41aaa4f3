/*
 * Records one change of a metadata change list as an operation string plus the single object it
 * applies to. Each constructor that takes arguments sets the operation and exactly one of seven
 * target fields, leaving the other six null. A reader therefore finds the target by checking which
 * getter returns a non-null value. The class has no setters.
 */
package com.eldanex.metadata.admin;

import java.io.Serializable;

import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;

/**
 * One entry of a metadata change list: an operation (e.g. ADD, UPDATE, DELETE) on exactly one
 * model, category, table, table field, field, lookup domain or database table.
 */
public class MetadataChangeElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Operation name such as ADD, UPDATE or DELETE. It is not checked against any list here.
	 */
	private String _operation;
	private MetadataModel _metadataModel;
	private MetadataCategory _metadataCategory;
	private MetadataTable _metadataTable;
	private MetadataTableField _metadataTableField;
	private MetadataField _metadataField;
	private LookupDomain _metadataDomain;
	private DatabaseTable _databaseTable;

	public MetadataChangeElement() {
	}

	/**
	 * A literal null target matches all seven overloads and is ambiguous, so such a call does not
	 * compile without a cast.
	 */
	public MetadataChangeElement(String operation, MetadataModel model) {
		_operation = operation;
		_metadataModel = model;
	}

	public MetadataChangeElement(String operation, MetadataCategory category) {
		_operation = operation;
		_metadataCategory = category;
	}

	public MetadataChangeElement(String operation, MetadataTable table) {
		_operation = operation;
		_metadataTable = table;
	}

	/**
	 * Overloads are chosen by the argument's static type. A table column held in a MetadataField
	 * variable therefore lands in the field slot, not in this one.
	 */
	public MetadataChangeElement(String operation, MetadataTableField tableField) {
		_operation = operation;
		_metadataTableField = tableField;
	}

	public MetadataChangeElement(String operation, MetadataField field) {
		_operation = operation;
		_metadataField = field;
	}

	public MetadataChangeElement(String operation, LookupDomain domain) {
		_operation = operation;
		_metadataDomain = domain;
	}

	public MetadataChangeElement(String operation, DatabaseTable databaseTable) {
		_operation = operation;
		_databaseTable = databaseTable;
	}

	public String getOperation() {
		return _operation;
	}

	public MetadataModel getMetadataModel() {
		return _metadataModel;
	}

	public MetadataCategory getMetadataCategory() {
		return _metadataCategory;
	}

	public MetadataTable getMetadataTable() {
		return _metadataTable;
	}

	public MetadataTableField getMetadataTableField() {
		return _metadataTableField;
	}

	public MetadataField getMetadataField() {
		return _metadataField;
	}

	public LookupDomain getMetadataDomain() {
		return _metadataDomain;
	}

	public DatabaseTable getDatabaseTable() {
		return _databaseTable;
	}
}
