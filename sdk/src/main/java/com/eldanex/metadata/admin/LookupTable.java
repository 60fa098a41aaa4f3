package com.eldanex.metadata.admin;

/**
 * A lookup domain table and its values.
 */
public class LookupTable extends DatabaseTable {

	private LookupValue[] _lookupValues;
	private boolean _customFormat;

	public LookupTable() {
	}

	public LookupValue[] getLookupValues() {
		return _lookupValues;
	}

	public void setLookupValues(LookupValue[] lookupValues) {
		_lookupValues = lookupValues;
	}

	/** True for a table whose columns do not follow the standard lookup format (id, value, description). */
	public boolean isCustomFormat() {
		return _customFormat;
	}

	public void setCustomFormat(boolean customFormat) {
		_customFormat = customFormat;
	}

}
