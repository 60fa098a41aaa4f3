/*
 * Builds small metadata trees in memory and runs MetadataUtils on them for merging, pruning of
 * empty fields and categories, cloning, and detection of multilingual fields. The helpers id and
 * field make identifiers and fields; field leaves the value unset when given null.
 */
package com.eldanex.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Merging, pruning and cloning of metadata collections as the import, check-in and retrieval tasks
 * use them.
 */
public class MetadataUtilsTest {

	private static TeamsIdentifier id(String s) {
		return new TeamsIdentifier(s);
	}

	private static MetadataField field(String id, String value) {
		MetadataField f = new MetadataField(id(id));
		// A null value skips setValue, which is how the tests make fields without a value.
		if (value != null) {
			f.setValue(value);
		}
		return f;
	}

	@Test
	public void mergeWithOverrideReplacesFieldsTheDestinationHas() {
		MetadataCollection dest = new MetadataCollection();
		dest.addMetadataElement(field("A", "old"));
		dest.addMetadataElement(field("B", "kept"));
		MetadataCollection src = new MetadataCollection();
		src.addMetadataElement(field("A", "new"));
		src.addMetadataElement(field("C", "added"));
		// With override true, A is in both collections and takes the source value "new". B, only
		// in the destination, stays. C, only in the source, is added. A keeps its first place.
		MetadataUtils.mergeMetadataCollections(dest, src, true);
		assertEquals("new", dest.getValueForField(id("A")).getStringValue());
		assertEquals("kept", dest.getValueForField(id("B")).getStringValue());
		assertEquals("added", dest.getValueForField(id("C")).getStringValue());
		assertEquals("A", dest.getMetadataElements()[0].getId().asString());
	}

	@Test
	public void mergeWithoutOverrideKeepsTheDestinationFields() {
		MetadataCollection dest = new MetadataCollection();
		dest.addMetadataElement(field("A", "old"));
		MetadataCollection src = new MetadataCollection();
		src.addMetadataElement(field("A", "new"));
		MetadataUtils.mergeMetadataCollections(dest, src, false);
		assertEquals("old", dest.getValueForField(id("A")).getStringValue());
		// Without override the source's A is neither used nor added a second time, so the
		// destination still holds one element.
		assertEquals(1, dest.size());
	}

	@Test
	public void mergeJoinsCategoriesOfTheSameId() {
		MetadataCollection dest = new MetadataCollection();
		MetadataCategory c1 = new MetadataCategory(id("CAT"), "Cat");
		c1.addMetadataElement(field("A", "a"));
		dest.addMetadataElement(c1);
		MetadataCollection src = new MetadataCollection();
		MetadataCategory c2 = new MetadataCategory(id("CAT"), "Cat");
		c2.addMetadataElement(field("B", "b"));
		src.addMetadataElement(c2);
		// Both categories have the id CAT, so no second category is added; the source's field B
		// goes into c1, giving c1 two fields.
		MetadataUtils.mergeMetadataCollections(dest, src, true);
		assertEquals(1, dest.size());
		assertEquals(2, c1.size());
	}

	@Test
	public void removesFieldsWithoutValueAndEmptyCategories() {
		MetadataModel model = new MetadataModel(id("M"), "M");
		MetadataCategory full = new MetadataCategory(id("FULL"), "Full");
		full.addMetadataElement(field("A", "a"));
		full.addMetadataElement(field("B", null));
		MetadataCategory empty = new MetadataCategory(id("EMPTY"), "Empty");
		empty.addMetadataElement(field("C", null));
		model.addMetadataElement(full);
		model.addMetadataElement(empty);
		// This call removes only fields: B from FULL and C from EMPTY. Both categories stay (size
		// 2), and only the next call drops EMPTY, which by then has no elements.
		MetadataUtils.removeFieldsWithNullValuesFromCollection(model);
		assertNull(model.findElementById(id("B")));
		assertEquals(2, model.size());
		MetadataUtils.removeEmptyCollectionsFromCollection(model);
		assertEquals(1, model.size());
		assertSame(full, model.getMetadataElements()[0]);
	}

	@Test
	public void cloneOfATableColumnDoesNotCopyTheTable() {
		MetadataTable table = new MetadataTable(id("T"), "T");
		MetadataTableField column = new MetadataTableField(id("COL"));
		column.addValue("v");
		table.addMetadataElement(column);
		// The clone is a new column object but points to the same parent table, and the table
		// still has one column.
		MetadataTableField clone = (MetadataTableField) MetadataUtils.createCloneForField(column);
		assertNotSame(column, clone);
		assertSame(table, clone.getParentTable());
		assertEquals(1, table.size());
		assertEquals("v", clone.getValue().getStringValue());
		assertSame(table, column.getParentTable());
	}

	@Test
	public void deepCloneOfAFrozenModelIsIndependentAndUnfrozen() {
		MetadataModel model = new MetadataModel(id("M"), "M");
		MetadataCategory category = new MetadataCategory(id("C"), "C");
		category.addMetadataElement(field("A", "a"));
		model.addMetadataElement(category);
		MetadataUtils.makeElementObjectImmutable(model);
		// The model was made immutable first; its deep clone is not immutable. Setting A to "b" on
		// the clone leaves the model's "a" and its immutability as they were.
		MetadataModel clone = MetadataUtils.createDeepClone(model);
		assertFalse(clone.isImmutable());
		((MetadataField) clone.findElementById(id("A"))).setValue("b");
		assertEquals("a", model.getValueForField(id("A")).getStringValue());
		assertTrue(model.isImmutable());
	}

	@Test
	public void findsMultilingualFields() {
		MetadataCategory category = new MetadataCategory(id("C"), "C");
		MetadataField f = field("A", null);
		category.addMetadataElement(f);
		assertFalse(MetadataUtils.metadataCollectionHasMultilingualFields(category));
		// Giving the field a multilingual table name is what makes the category count as having
		// multilingual fields.
		f.setMultilingualTableName("META_ML");
		assertTrue(MetadataUtils.metadataCollectionHasMultilingualFields(category));
	}
}
