/*
 * A plain serializable bean for one named confidence threshold: a name, a float value and two
 * field ids. Nothing in it checks or relates these values.
 */
package com.weldero.mediaanalysis;

import java.io.Serializable;

/**
 * MediaAnalysisConfidenceThreshold value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MediaAnalysisConfidenceThreshold implements Serializable {

	private static final long serialVersionUID = 1L;

	private String confidenceName;
	/**
	 * This is a boxed Float, so null means no value has been set, and a caller that unboxes it
	 * must check for null first.
	 */
	private Float confidenceValue;
	private String confidenceFieldId;
	private String fieldId;

	public String getConfidenceName() {
		return confidenceName;
	}

	public void setConfidenceName(String confidenceName) {
		this.confidenceName = confidenceName;
	}

	public Float getConfidenceValue() {
		return confidenceValue;
	}

	public void setConfidenceValue(Float confidenceValue) {
		this.confidenceValue = confidenceValue;
	}

	public String getConfidenceFieldId() {
		return confidenceFieldId;
	}

	public void setConfidenceFieldId(String confidenceFieldId) {
		this.confidenceFieldId = confidenceFieldId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}


}
