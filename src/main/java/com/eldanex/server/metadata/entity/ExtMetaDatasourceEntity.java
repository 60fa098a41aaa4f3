/*
 * Holds one external metadata datasource definition (identifier, name, implementation class name
 * and attribute map) together with the live ExternalMetadataDatasource that
 * ExtMetaDatasourceEntityStorageManager builds from that class and those attributes after loading
 * the row.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.metadata.ExternalMetadataDatasource;

import java.util.Map;

public class ExtMetaDatasourceEntity implements TeamsEntity {
	private TeamsIdentifier _datasourceId;
	private String _name;
	private String _implementationClass;
	private Map _attributes;
	private ExternalMetadataDatasource _datasource;

	public Map getAttributes() {
		return _attributes;
	}

	/**
	 * String form of the identifier; throws NullPointerException until an id has been set.
	 */
	protected String getDatasourceId() {
		return _datasourceId.asString();
	}

	public String getImplementationClass() {
		return _implementationClass;
	}

	public String getName() {
		return _name;
	}

	public void setAttributes(Map map) {
		_attributes = map;
	}

	public void setDatasource(ExternalMetadataDatasource datasource) {
		_datasource = datasource;
	}

	/**
	 * setDatasourceId and setEntityId both write the one identifier field, so whichever runs later
	 * wins.
	 */
	protected void setDatasourceId(String string) {
		_datasourceId = new TeamsIdentifier(string);
	}

	public void setImplementationClass(String string) {
		_implementationClass = string;
	}

	public void setName(String string) {
		_name = string;
	}

	protected void setEntityId(TeamsIdentifier id) {
		_datasourceId = id;
	}

	public TeamsIdentifier getEntityId() {
		return _datasourceId;
	}

	public ExternalMetadataDatasource getDatasource() {
		return _datasource;
	}

}
