/*
 * Carries the four groups of custom table definitions of an administration import as separate
 * lists. Each list is stored by reference as given and stays null until it is set.
 */
package com.eldanex.metadata.admin;

import java.io.Serializable;
import java.util.List;

/**
 * The custom tables of an administration import: metadata tables, lookup tables, cascading mapping tables and lookup domains.
 */
public class CustomTableConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The list is typed as DatabaseTable, so it can also hold LookupTable or CascadingLookupTable
	 * objects, since both classes extend DatabaseTable.
	 */
	private List<DatabaseTable> _metadataTables;
	private List<LookupTable> _lookupTables;
	/**
	 * These are held apart from the lookup tables because each one carries maps of levels and
	 * values rather than an array of lookup values.
	 */
	private List<CascadingLookupTable> _cascadingMappingTables;
	private List<LookupDomain> _lookupDomains;

	public CustomTableConfiguration() {
	}

	public List<DatabaseTable> getMetadataTables() {
		return _metadataTables;
	}

	public void setMetadataTables(List<DatabaseTable> metadataTables) {
		_metadataTables = metadataTables;
	}

	public List<LookupTable> getLookupTables() {
		return _lookupTables;
	}

	public void setLookupTables(List<LookupTable> lookupTables) {
		_lookupTables = lookupTables;
	}

	public List<CascadingLookupTable> getCascadingMappingTables() {
		return _cascadingMappingTables;
	}

	public void setCascadingMappingTables(List<CascadingLookupTable> cascadingMappingTables) {
		_cascadingMappingTables = cascadingMappingTables;
	}

	public List<LookupDomain> getLookupDomains() {
		return _lookupDomains;
	}

	public void setLookupDomains(List<LookupDomain> lookupDomains) {
		_lookupDomains = lookupDomains;
	}

}
