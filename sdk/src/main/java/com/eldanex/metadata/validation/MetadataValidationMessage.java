package com.eldanex.metadata.validation;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message of the metadata configuration validation: its code, text (looked up by code in the
 * MetadataValidationMessages bundle), severity and the parameters that fill the text's {n} places.
 */
public class MetadataValidationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Bundle holding the message texts by code. */
	public static final String BUNDLE_NAME = "com.eldanex.metadata.validation.MetadataValidationMessages";

	/** How serious a message is; an ERROR makes the configuration invalid. */
	public enum Severity {
		INFO, WARNING, ERROR
	}

	private int _messageCode;
	private String _description;
	private Severity _severity;
	private Object[] _messageParams;

	public MetadataValidationMessage() {
	}

	public MetadataValidationMessage(int messageCode, String description, Severity severity) {
		_messageCode = messageCode;
		_description = description;
		_severity = severity;
	}

	/**
	 * The text of the message with the given key (code) from the bundle; where the bundle or the key
	 * is missing, a generic text naming the code.
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return "Metadata validation message " + key;
		}
	}

	public int getMessageCode() {
		return _messageCode;
	}

	public void setMessageCode(int messageCode) {
		_messageCode = messageCode;
	}

	/** The unformatted text, with its {n} places. */
	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public Severity getSeverity() {
		return _severity;
	}

	public void setSeverity(Severity severity) {
		_severity = severity;
	}

	public Object[] getMessageParams() {
		return _messageParams;
	}

	public void setMessageParams(Object[] messageParams) {
		_messageParams = messageParams;
	}

	/**
	 * The text with its {n} places filled by the parameters; parameters the text has no place for
	 * are listed after it.
	 */
	public String getFormattedDescription() {
		String text = _description == null ? "" : _description;
		if (_messageParams == null || _messageParams.length == 0) {
			return text;
		}
		if (text.indexOf('{') >= 0) {
			return MessageFormat.format(text.replace("'", "''"), _messageParams);
		}
		StringBuilder buf = new StringBuilder(text).append(':');
		for (Object param : _messageParams) {
			buf.append(' ').append(param);
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return _severity + " " + _messageCode + ": " + getFormattedDescription();
	}
}
