package com.eldanex.metadata.trigger;

/**
 * A changed scalar field: old and new values as strings (null for no value).
 */
public class ScalarMetadataTriggerField extends MetadataTriggerField<String> {

	private static final long serialVersionUID = 1L;
}
