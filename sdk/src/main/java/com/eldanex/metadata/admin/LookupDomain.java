package com.eldanex.metadata.admin;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A lookup domain: the values a domained field may take, listed (domainValues) or read by a query on a table, or supplied by an implementation class.
 */
public class LookupDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _domainId;
	private String _name;
	private String _datatype;
	private String _query;
	private String _queryTableName;
	private String _queryJoinColumnName;
	private String _queryDisplayColumnName;
	private String _querySortColumnName;
	private String _implementationClass;
	private HashMap<String,String> _attributes;
	private boolean _cacheable;
	private DomainValue[] _domainValues;

	public LookupDomain() {
	}

	public TeamsIdentifier getDomainId() {
		return _domainId;
	}

	public void setDomainId(TeamsIdentifier domainId) {
		_domainId = domainId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/** Data type of the values (CHAR, NUMBER, LONG, FLOAT, DATE). */
	public String getDatatype() {
		return _datatype;
	}

	public void setDatatype(String datatype) {
		_datatype = datatype;
	}

	/** SQL reading the values; null for a listed or implemented domain. */
	public String getQuery() {
		return _query;
	}

	public void setQuery(String query) {
		_query = query;
	}

	/** Table the values are read from. */
	public String getQueryTableName() {
		return _queryTableName;
	}

	public void setQueryTableName(String queryTableName) {
		_queryTableName = queryTableName;
	}

	/** Column holding the stored value. */
	public String getQueryJoinColumnName() {
		return _queryJoinColumnName;
	}

	public void setQueryJoinColumnName(String queryJoinColumnName) {
		_queryJoinColumnName = queryJoinColumnName;
	}

	/** Column holding the displayed value. */
	public String getQueryDisplayColumnName() {
		return _queryDisplayColumnName;
	}

	public void setQueryDisplayColumnName(String queryDisplayColumnName) {
		_queryDisplayColumnName = queryDisplayColumnName;
	}

	/** Column the values are sorted by. */
	public String getQuerySortColumnName() {
		return _querySortColumnName;
	}

	public void setQuerySortColumnName(String querySortColumnName) {
		_querySortColumnName = querySortColumnName;
	}

	/** Class supplying the values; null for a listed or query domain. */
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

	/** The listed values. */
	public DomainValue[] getDomainValues() {
		return _domainValues;
	}

	public void setDomainValues(DomainValue[] domainValues) {
		_domainValues = domainValues;
	}

}
