package com.eldanex.metadata.trigger;

/**
 * A changed table field: old and new rows as lists of strings.
 */
public class TabularMetadataTriggerField extends MetadataTriggerField<TabularValues> {

	private static final long serialVersionUID = 1L;
}
