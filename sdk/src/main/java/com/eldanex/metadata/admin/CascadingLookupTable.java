/*
 * Extends the database table description with the two parts of a cascading domain. The levels are
 * keyed by their sequence number and the values by their stored value. Both maps are stored as
 * given and stay null until they are set.
 */
package com.eldanex.metadata.admin;

import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import java.util.Map;

/**
 * A cascading domain table: its levels (elements, by sequence) and its values (by stored value).
 */
public class CascadingLookupTable extends DatabaseTable {

	private Map<Integer,CascadingElement> _elements;
	private Map<Object,CascadingDomainValue> _lookupValues;

	public CascadingLookupTable() {
	}

	public Map<Integer,CascadingElement> getElements() {
		return _elements;
	}

	public void setElements(Map<Integer,CascadingElement> elements) {
		_elements = elements;
	}

	public Map<Object,CascadingDomainValue> getLookupValues() {
		return _lookupValues;
	}

	public void setLookupValues(Map<Object,CascadingDomainValue> lookupValues) {
		_lookupValues = lookupValues;
	}

}
