package com.weldero.job;

import java.io.Serializable;

/**
 * JobParameter value type of the job area, carried between the server and its clients.
 */
public class JobParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private DataType type;
	private Object value;
	private String key;

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


}
