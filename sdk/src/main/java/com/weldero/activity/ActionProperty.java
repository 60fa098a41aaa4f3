package com.weldero.activity;

import java.io.Serializable;
import java.util.Map;

/**
 * ActionProperty value type of the activity area, carried between the server and its clients.
 */
public class ActionProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private String xmlStringValue;
	private String id;
	private String value;
	private boolean mandatory;
	private Map<Object,String> inputValues;
	private DisplayType displayType;
	private String viewClass;
	private boolean context;

	public String getXmlStringValue() {
		return xmlStringValue;
	}

	public void setXmlStringValue(String xmlStringValue) {
		this.xmlStringValue = xmlStringValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean getMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public Map<Object,String> getInputValues() {
		return inputValues;
	}

	public void setInputValues(Map<Object,String> inputValues) {
		this.inputValues = inputValues;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public String getViewClass() {
		return viewClass;
	}

	public void setViewClass(String viewClass) {
		this.viewClass = viewClass;
	}

	public boolean getContext() {
		return context;
	}

	public void setContext(boolean context) {
		this.context = context;
	}


}
