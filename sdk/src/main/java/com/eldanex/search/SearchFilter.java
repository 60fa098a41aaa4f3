package com.eldanex.search;

import java.io.Serializable;

/**
 * A search filter of the user's preferences: a field, operator and value, and whether it always applies.
 */
public class SearchFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldId;
	private String operatorId;
	private String value;
	private boolean mandatory;

	/** Returns the fieldId. */
	public String getFieldId() {
		return fieldId;
	}

	/** Sets the fieldId. */
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	/** Returns the operatorId. */
	public String getOperatorId() {
		return operatorId;
	}

	/** Sets the operatorId. */
	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}

	/** Returns the mandatory. */
	public boolean isMandatory() {
		return mandatory;
	}

	/** Sets the mandatory. */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

}
