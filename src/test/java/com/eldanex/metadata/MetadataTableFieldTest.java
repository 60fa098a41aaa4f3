package com.eldanex.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The rows of a table field: a single value replaces all rows, rows are padded when a later row is
 * set, and a column counts as empty while no row holds a value.
 */
public class MetadataTableFieldTest {

	private final MetadataTableField field = new MetadataTableField(new TeamsIdentifier("COL"));

	@Test
	public void settingOneValueReplacesAllRows() {
		field.addValue("a");
		field.addValue("b");
		field.setValue("c");
		assertEquals(1, field.getRowCount());
		assertEquals("c", field.getValue().getStringValue());
		field.setValue((MetadataValue) null);
		assertEquals(0, field.getRowCount());
		assertNull(field.getValue());
	}

	@Test
	public void settingALaterRowPadsWithEmptyRows() {
		field.setValueAt(2, new MetadataValue("x"));
		assertEquals(3, field.getRowCount());
		assertNull(field.getValueAt(0));
		assertEquals("x", field.getValueAt(2).getStringValue());
		assertNull(field.getValueAt(5));
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void negativeRowIsRefused() {
		field.setValueAt(-1, new MetadataValue("x"));
	}

	@Test
	public void emptyWhileNoRowHoldsAValue() {
		assertTrue(field.hasNullValue());
		field.setValueAt(1, new MetadataValue());
		assertTrue(field.hasNullValue());
		field.setValueAt(0, new MetadataValue("v"));
		assertFalse(field.hasNullValue());
	}

	@Test
	public void savedValuesOverwriteByDefault() {
		assertEquals(MetadataTableField.SAVED_VALUES_BEHAVIOR_OVERWRITE, field.getSavedValuesBehaviorMode());
	}
}
