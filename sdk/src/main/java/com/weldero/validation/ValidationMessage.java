package com.weldero.validation;

import java.io.Serializable;

/**
 * One finding of a validation (of an activity definition, for instance): its numeric code, text and severity.
 */
public class ValidationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How serious a finding is. */
	public enum Severity {
		ERROR, WARNING, INFO
	}

	private int code;
	private String message;
	private Severity severity;

	public ValidationMessage() {
	}

	public ValidationMessage(int code, String message, Severity severity) {
		this.code = code;
		this.message = message;
		this.severity = severity;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	@Override
	public String toString() {
		return severity + " " + code + ": " + message;
	}
}
