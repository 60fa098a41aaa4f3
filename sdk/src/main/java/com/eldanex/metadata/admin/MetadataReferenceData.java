/*
 * Bundles every choice list the metadata editor needs into one serializable object, so a single
 * call such as retrieveMetadataReferenceData on the admin service can return all of them together.
 * Each field's type matches the array type returned by one retrieveMRD method of
 * MetadataConfigurationService, from table lists to the five kinds of edit permission. The class
 * only stores references: setters keep the caller's array, getters return it unchanged, and
 * nothing here checks, copies or defaults a value.
 */
package com.eldanex.metadata.admin;

import com.eldanex.metadata.CategoryEditPermission;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.metadata.MetaTableEditPermission;
import com.eldanex.metadata.MetadataFieldEditPermission;
import com.eldanex.metadata.ModelEditPermission;
import com.eldanex.security.field.FieldRestriction;
import java.io.Serializable;

/**
 * What the metadata editor offers: tables, lookup and cascading tables, data and edit types, object types, external sources, restrictions and edit permissions.
 */
public class MetadataReferenceData implements Serializable {

	/**
	 * Explicit so that field changes do not alter the serialization ID Java would otherwise
	 * compute.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Three fields share the DatabaseTable type, so only the field chosen tells metadata tables,
	 * lookup domain tables and cascading tables apart; swapping setters compiles but mixes the
	 * lists.
	 */
	private DatabaseTable[] _metadataTables;
	private DatabaseTable[] _lookupDomainTables;
	private DatabaseTable[] _cascadingTables;
	/**
	 * Data types and edit types are separate single-name classes, so one cannot be passed where
	 * the other is expected.
	 */
	private MetadataDatatype[] _metadataDatatypes;
	private MetadataEdittype[] _metadataEdittypes;
	private ModelObjectType[] _modelObjectTypes;
	private ExtMetaDatasource[] _externalMetaDatasources;
	/**
	 * Comes from the security field package rather than the metadata package, unlike the
	 * permission arrays below.
	 */
	private FieldRestriction[] _fieldRestrictions;
	private ModelEditPermission[] _modelEditPermissions;
	private CategoryEditPermission[] _categoryEditPermissions;
	private MetadataFieldEditPermission[] _metadataFieldEditPermissions;
	private MetaTableEditPermission[] _metaTableEditPermissions;
	private DomainEditPermission[] _domainEditPermissions;

	/**
	 * No fields are set here; every array stays null until its setter runs, so callers must treat
	 * null as a possible value.
	 */
	public MetadataReferenceData() {
	}

	/**
	 * Returns the stored array itself; changes to its elements are seen by every holder of this
	 * object.
	 */
	public DatabaseTable[] getMetadataTables() {
		return _metadataTables;
	}

	public void setMetadataTables(DatabaseTable[] metadataTables) {
		_metadataTables = metadataTables;
	}

	public DatabaseTable[] getLookupDomainTables() {
		return _lookupDomainTables;
	}

	public void setLookupDomainTables(DatabaseTable[] lookupDomainTables) {
		_lookupDomainTables = lookupDomainTables;
	}

	public DatabaseTable[] getCascadingTables() {
		return _cascadingTables;
	}

	public void setCascadingTables(DatabaseTable[] cascadingTables) {
		_cascadingTables = cascadingTables;
	}

	public MetadataDatatype[] getMetadataDatatypes() {
		return _metadataDatatypes;
	}

	public void setMetadataDatatypes(MetadataDatatype[] metadataDatatypes) {
		_metadataDatatypes = metadataDatatypes;
	}

	public MetadataEdittype[] getMetadataEdittypes() {
		return _metadataEdittypes;
	}

	public void setMetadataEdittypes(MetadataEdittype[] metadataEdittypes) {
		_metadataEdittypes = metadataEdittypes;
	}

	public ModelObjectType[] getModelObjectTypes() {
		return _modelObjectTypes;
	}

	public void setModelObjectTypes(ModelObjectType[] modelObjectTypes) {
		_modelObjectTypes = modelObjectTypes;
	}

	public ExtMetaDatasource[] getExternalMetaDatasources() {
		return _externalMetaDatasources;
	}

	public void setExternalMetaDatasources(ExtMetaDatasource[] externalMetaDatasources) {
		_externalMetaDatasources = externalMetaDatasources;
	}

	public FieldRestriction[] getFieldRestrictions() {
		return _fieldRestrictions;
	}

	public void setFieldRestrictions(FieldRestriction[] fieldRestrictions) {
		_fieldRestrictions = fieldRestrictions;
	}

	public ModelEditPermission[] getModelEditPermissions() {
		return _modelEditPermissions;
	}

	public void setModelEditPermissions(ModelEditPermission[] modelEditPermissions) {
		_modelEditPermissions = modelEditPermissions;
	}

	public CategoryEditPermission[] getCategoryEditPermissions() {
		return _categoryEditPermissions;
	}

	public void setCategoryEditPermissions(CategoryEditPermission[] categoryEditPermissions) {
		_categoryEditPermissions = categoryEditPermissions;
	}

	public MetadataFieldEditPermission[] getMetadataFieldEditPermissions() {
		return _metadataFieldEditPermissions;
	}

	public void setMetadataFieldEditPermissions(MetadataFieldEditPermission[] metadataFieldEditPermissions) {
		_metadataFieldEditPermissions = metadataFieldEditPermissions;
	}

	public MetaTableEditPermission[] getMetaTableEditPermissions() {
		return _metaTableEditPermissions;
	}

	public void setMetaTableEditPermissions(MetaTableEditPermission[] metaTableEditPermissions) {
		_metaTableEditPermissions = metaTableEditPermissions;
	}

	public DomainEditPermission[] getDomainEditPermissions() {
		return _domainEditPermissions;
	}

	public void setDomainEditPermissions(DomainEditPermission[] domainEditPermissions) {
		_domainEditPermissions = domainEditPermissions;
	}

}
