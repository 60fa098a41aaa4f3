package com.eldanex.metadata;

import java.io.Serializable;

/**
 * An external metadata data source that metadata fields may read their values from.
 */
public class ExtMetaDatasource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _name;
	private String _description;

	public ExtMetaDatasource() {
	}

	public ExtMetaDatasource(String id, String name, String description) {
		_id = id;
		_name = name;
		_description = description;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

}
