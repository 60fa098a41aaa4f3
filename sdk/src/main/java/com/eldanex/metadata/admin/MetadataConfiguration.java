/*
 * Carries one whole metadata configuration as a mutable bean that JAXB binds to XML and Java
 * serialization can copy. Each kind of element is held in its own array field. Getters return the
 * stored array itself and setters keep the given one, so edits made through either are shared with
 * the caller.
 */
package com.eldanex.metadata.admin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import java.io.Serializable;

/**
 * The whole metadata configuration (models, categories, fields, tables, domains, cascading groups and the maps between them), as read, exported and applied by the metadata administration.
 * Its lists start empty, so that an empty list written to the work in progress file reads back empty (JAXB writes no element for it).
 */
@XmlRootElement(name = "MetadataConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetadataConfiguration implements Serializable {

	/**
	 * A fixed stream id keeps earlier serialized copies readable after class changes that stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * With field access, JAXB reads and writes these fields directly rather than through the
	 * accessors, so renaming, retyping or adding a field changes the XML form.
	 */
	private String _version;
	/**
	 * Defaults to false, so a configuration counts as live unless the flag is set.
	 */
	private boolean _fromWorkInProgress;
	/**
	 * Each array starts empty rather than null, so code reading a freshly built configuration can
	 * loop over it without a null check, unless a setter has put null there.
	 */
	private MetadataModel[] _models = new MetadataModel[0];
	private MetadataCategory[] _allCategories = new MetadataCategory[0];
	private MetadataField[] _allScalarMetadataFields = new MetadataField[0];
	private MetadataTable[] _allMetadataTables = new MetadataTable[0];
	private LookupDomain[] _lookupDomains = new LookupDomain[0];
	private CascadingGroup[] _cascadingGroups = new CascadingGroup[0];
	private MetadataModelCategoryMap[] _metadataModelCategoryMap = new MetadataModelCategoryMap[0];
	private MetadataCategoryFieldMap[] _metadataCategoryFieldMap = new MetadataCategoryFieldMap[0];

	public MetadataConfiguration() {
	}

	/** Version of the configuration. */
	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}

	/** True when the configuration was read from the work-in-progress tables, not the live ones. */
	public boolean isFromWorkInProgress() {
		return _fromWorkInProgress;
	}

	public void setFromWorkInProgress(boolean fromWorkInProgress) {
		_fromWorkInProgress = fromWorkInProgress;
	}

	public MetadataModel[] getModels() {
		// Returns the live array; writing an element into it changes this configuration.
		return _models;
	}

	public void setModels(MetadataModel[] models) {
		// Stores the array as given, with no copy; passing null replaces the empty default with
		// null.
		_models = models;
	}

	public MetadataCategory[] getAllCategories() {
		return _allCategories;
	}

	public void setAllCategories(MetadataCategory[] allCategories) {
		_allCategories = allCategories;
	}

	public MetadataField[] getAllScalarMetadataFields() {
		return _allScalarMetadataFields;
	}

	public void setAllScalarMetadataFields(MetadataField[] allScalarMetadataFields) {
		_allScalarMetadataFields = allScalarMetadataFields;
	}

	public MetadataTable[] getAllMetadataTables() {
		return _allMetadataTables;
	}

	public void setAllMetadataTables(MetadataTable[] allMetadataTables) {
		_allMetadataTables = allMetadataTables;
	}

	public LookupDomain[] getLookupDomains() {
		return _lookupDomains;
	}

	public void setLookupDomains(LookupDomain[] lookupDomains) {
		_lookupDomains = lookupDomains;
	}

	public CascadingGroup[] getCascadingGroups() {
		return _cascadingGroups;
	}

	public void setCascadingGroups(CascadingGroup[] cascadingGroups) {
		_cascadingGroups = cascadingGroups;
	}

	public MetadataModelCategoryMap[] getMetadataModelCategoryMap() {
		return _metadataModelCategoryMap;
	}

	public void setMetadataModelCategoryMap(MetadataModelCategoryMap[] metadataModelCategoryMap) {
		_metadataModelCategoryMap = metadataModelCategoryMap;
	}

	public MetadataCategoryFieldMap[] getMetadataCategoryFieldMap() {
		return _metadataCategoryFieldMap;
	}

	public void setMetadataCategoryFieldMap(MetadataCategoryFieldMap[] metadataCategoryFieldMap) {
		_metadataCategoryFieldMap = metadataCategoryFieldMap;
	}

}
