package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cascading domain group: a domain table whose columns (elements) narrow each other's values level by level.
 */
public class CascadingGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _id;
	private String _prompt;
	private String _domainTableName;
	private int _noOfElements;
	private String _implementationClass;
	private HashMap<String,String> _attributes;
	private boolean _cacheable;
	private Map<Integer,CascadingElement> _elementMap;
	private List<CascadingDomainValue> _cascadingDomainValues;

	public CascadingGroup() {
	}

	public TeamsIdentifier getId() {
		return _id;
	}

	public void setId(TeamsIdentifier id) {
		_id = id;
	}

	public String getPrompt() {
		return _prompt;
	}

	public void setPrompt(String prompt) {
		_prompt = prompt;
	}

	/** Table holding the cascading values. */
	public String getDomainTableName() {
		return _domainTableName;
	}

	public void setDomainTableName(String domainTableName) {
		_domainTableName = domainTableName;
	}

	/** Number of levels. */
	public int getNoOfElements() {
		return _noOfElements;
	}

	public void setNoOfElements(int noOfElements) {
		_noOfElements = noOfElements;
	}

	/** Class supplying the values; null for a table group. */
	public String getImplementationClass() {
		return _implementationClass;
	}

	public void setImplementationClass(String implementationClass) {
		_implementationClass = implementationClass;
	}

	/** Settings passed to the implementation class. */
	public HashMap<String,String> getAttributes() {
		return _attributes;
	}

	public void setAttributes(HashMap<String,String> attributes) {
		_attributes = attributes;
	}

	/** True when the values may be cached. */
	public boolean isCacheable() {
		return _cacheable;
	}

	public void setCacheable(boolean cacheable) {
		_cacheable = cacheable;
	}

	/** The levels by sequence. */
	public Map<Integer,CascadingElement> getElementMap() {
		return _elementMap;
	}

	public void setElementMap(Map<Integer,CascadingElement> elementMap) {
		_elementMap = elementMap;
	}

	/** The values of the group, when loaded. */
	public List<CascadingDomainValue> getCascadingDomainValues() {
		return _cascadingDomainValues;
	}

	public void setCascadingDomainValues(List<CascadingDomainValue> cascadingDomainValues) {
		_cascadingDomainValues = cascadingDomainValues;
	}

	/** A copy whose element map and value list are new containers (the elements and values are shared). */
	public CascadingGroup deepCopy() {
		CascadingGroup copy = new CascadingGroup();
		copy._id = _id;
		copy._prompt = _prompt;
		copy._domainTableName = _domainTableName;
		copy._noOfElements = _noOfElements;
		copy._implementationClass = _implementationClass;
		copy._attributes = _attributes == null ? null : new HashMap<String, String>(_attributes);
		copy._cacheable = _cacheable;
		copy._elementMap = _elementMap == null ? null : new LinkedHashMap<Integer, CascadingElement>(_elementMap);
		copy._cascadingDomainValues = _cascadingDomainValues == null ? null : new ArrayList<CascadingDomainValue>(_cascadingDomainValues);
		return copy;
	}
}
