package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * The custom tables of an administration import: metadata tables, lookup tables, cascading mapping tables and lookup domains.
 */
public class CustomTableConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private DatabaseTable[] _metadataTables;
	private LookupTable[] _lookupTables;
	private CascadingLookupTable[] _cascadingMappingTables;
	private LookupDomain[] _lookupDomains;

	public CustomTableConfiguration() {
	}

	public DatabaseTable[] getMetadataTables() {
		return _metadataTables;
	}

	public void setMetadataTables(DatabaseTable[] metadataTables) {
		_metadataTables = metadataTables;
	}

	public LookupTable[] getLookupTables() {
		return _lookupTables;
	}

	public void setLookupTables(LookupTable[] lookupTables) {
		_lookupTables = lookupTables;
	}

	public CascadingLookupTable[] getCascadingMappingTables() {
		return _cascadingMappingTables;
	}

	public void setCascadingMappingTables(CascadingLookupTable[] cascadingMappingTables) {
		_cascadingMappingTables = cascadingMappingTables;
	}

	public LookupDomain[] getLookupDomains() {
		return _lookupDomains;
	}

	public void setLookupDomains(LookupDomain[] lookupDomains) {
		_lookupDomains = lookupDomains;
	}

}
