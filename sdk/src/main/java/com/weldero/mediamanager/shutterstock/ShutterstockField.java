/*
 * Holds one metadata field of a Shutterstock file: a key, a single string value, a list of string
 * values and a FieldType of LIST or STRING. Each setter stores what it is given, so the list is
 * kept by reference and not copied.
 */
package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

import java.util.List;

/**
 * ShutterstockField value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ShutterstockField implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum FieldType {
		LIST, STRING
	}

	private String key;
	private String value;
	private FieldType dataType;
	private List<String> valueList;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public FieldType getDataType() {
		return dataType;
	}

	public void setDataType(FieldType dataType) {
		this.dataType = dataType;
	}

	public List<String> getValueList() {
		return valueList;
	}

	public void setValueList(List<String> valueList) {
		this.valueList = valueList;
	}


}
