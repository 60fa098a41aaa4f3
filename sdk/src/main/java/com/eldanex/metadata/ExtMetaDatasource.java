package com.eldanex.metadata;

import java.io.Serializable;

/**
 * An external metadata data source that metadata fields may read their values from: its id, name and the class that reads it.
 */
public class ExtMetaDatasource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _datasourceId;
	private String _name;
	private String _implementationClass;

	public ExtMetaDatasource() {
	}

	public ExtMetaDatasource(String datasourceId, String name, String implementationClass) {
		_datasourceId = datasourceId;
		_name = name;
		_implementationClass = implementationClass;
	}

	public String getDatasourceId() {
		return _datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		_datasourceId = datasourceId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/** Class (an ExternalMetadataDatasource) reading the source. */
	public String getImplementationClass() {
		return _implementationClass;
	}

	public void setImplementationClass(String implementationClass) {
		_implementationClass = implementationClass;
	}

}
