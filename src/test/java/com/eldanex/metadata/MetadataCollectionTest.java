/*
 * Every test starts from the same tree built in setUp: model holds category, category holds the
 * scalar field name and table, and table holds the column keyword. The tests search, list, remove,
 * read values from, freeze and clone that tree, so it must be rebuilt before each test, which
 * @Before does.
 */
package com.eldanex.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * How a metadata collection (asset metadata, model, category, table) finds, lists, removes and
 * freezes its elements, as the metadata tasks rely on.
 */
public class MetadataCollectionTest {

	/**
	 * Reassigned in setUp before every test, so changes made by one test never reach the next.
	 */
	private MetadataModel model;
	private MetadataCategory category;
	private MetadataTable table;
	private MetadataField name;
	private MetadataTableField keyword;

	private static TeamsIdentifier id(String s) {
		return new TeamsIdentifier(s);
	}

	@Before
	public void setUp() {
		model = new MetadataModel(id("MODEL"), "Model");
		category = new MetadataCategory(id("CATEGORY"), "Category");
		table = new MetadataTable(id("TABLE"), "Keywords");
		name = new MetadataField(id("NAME"), "Name");
		keyword = new MetadataTableField(id("KEYWORD"), "Keyword");
		// Adding keyword to table is what attaches the column to its parent table, as
		// tableAttachesItsColumns checks.
		table.addMetadataElement(keyword);
		category.addMetadataElement(name);
		category.addMetadataElement(table);
		model.addMetadataElement(category);
	}

	@Test
	public void findsElementsAtAnyDepthButTableColumnsOnlyWhenAsked() {
		// Search reaches nested elements. With the second argument false, table columns are left
		// out but scalar fields are still found, and a null id finds nothing.
		assertSame(name, model.findElementById(id("NAME")));
		assertSame(keyword, model.findElementById(id("KEYWORD")));
		assertNull(model.findElementById(id("KEYWORD"), false));
		assertSame(name, model.findElementById(id("NAME"), false));
		assertNull(model.findElementById(null));
	}

	@Test
	public void tableAttachesItsColumns() {
		assertSame(table, keyword.getParentTable());
		assertEquals(id("TABLE"), keyword.getParentTableId());
		assertEquals("Keywords", keyword.getParentTableName());
	}

	@Test
	public void listsAllFieldsAndTheScalarFieldsAndTables() {
		// getAllMetadataFields counts both name and the column keyword. The scalar-and-tables list
		// holds name and table in the order they were added.
		MetadataField[] all = model.getAllMetadataFields();
		assertEquals(2, all.length);
		List<MetadataElement> scalarsAndTables = model.getScalarFieldsAndMetadataTablesList();
		assertEquals(2, scalarsAndTables.size());
		assertSame(name, scalarsAndTables.get(0));
		assertSame(table, scalarsAndTables.get(1));
		assertEquals(1, model.getCategories().length);
	}

	@Test
	public void removesAnElementWhereverItStands() {
		// Removal reaches elements nested in a category or table. Once name is also gone no field
		// remains, a second removal of name returns false, and removing null does not throw.
		model.removeMetadataElement(keyword);
		assertNull(model.findElementById(id("KEYWORD")));
		assertTrue(model.containsFields());
		model.removeMetadataElement(name);
		assertFalse(model.containsFields());
		assertFalse(model.removeMetadataElement(name, true));
		model.removeMetadataElement(null);
	}

	@Test
	public void readsValuesOfScalarAndTabularFields() {
		name.setValue("Sunset");
		keyword.addValue("sea");
		keyword.addValue("sky");
		// A column gives one value per row, and asking a scalar field for tabular values gives
		// null.
		assertEquals("Sunset", model.getValueForField(id("NAME")).getStringValue());
		assertEquals(2, model.getValuesForTabularField(id("KEYWORD")).length);
		assertNull(model.getValuesForTabularField(id("NAME")));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void frozenCollectionRefusesChanges() {
		// Freezing the model reaches the nested name field, and adding to the nested category then
		// throws UnsupportedOperationException.
		model.makeImmutable();
		assertTrue(name.isImmutable());
		category.addMetadataElement(new MetadataField(id("OTHER")));
	}

	@Test
	public void cloneIsUnfrozenAndHasItsOwnElementList() {
		model.makeImmutable();
		// The clone of a frozen category is unfrozen and has its own element list, so adding to it
		// leaves the original with two elements.
		MetadataCategory copy = (MetadataCategory) category.clone();
		assertFalse(copy.isImmutable());
		copy.addMetadataElement(new MetadataField(id("OTHER")));
		assertEquals(3, copy.size());
		assertEquals(2, category.size());
		assertNotSame(copy.getMetadataElementList(), category.getMetadataElementList());
	}
}
