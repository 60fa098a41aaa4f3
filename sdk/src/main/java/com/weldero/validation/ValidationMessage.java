package com.weldero.validation;

import java.io.Serializable;

/**
 * ValidationMessage value type of the validation area, carried between the server and its clients.
 */
public class ValidationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Severity {
		ERROR
	}
}
