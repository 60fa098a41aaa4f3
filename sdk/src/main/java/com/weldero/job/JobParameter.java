package com.weldero.job;

import java.io.Serializable;

/**
 * JobParameter value type of the job area, carried between the server and its clients.
 */
public class JobParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private DataType type;
	private String value;
	private String key;

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


}
