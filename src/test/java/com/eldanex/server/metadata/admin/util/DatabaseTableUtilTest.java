/*
 * Tests the SQL text and values that DatabaseTableUtil's static methods produce. Each test builds
 * DatabaseTable, DatabaseColumn or LookupValue fixtures through the small factory helpers, calls
 * one method, and compares the result with an exact expected string, list or value. The database
 * type is a static setting, so it is set to Postgresql before every test. The expected SQL below
 * is therefore in the Postgresql form.
 */
package com.eldanex.server.metadata.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.server.common.entity.DatabaseConfiguration;

/**
 * The SQL the metadata editor's table jobs run: identifier checks, table creation and change, and
 * which lookup values are inserted, changed and deleted.
 */
public class DatabaseTableUtilTest {

	@Before
	public void postgres() {
		// DB_TYPE is a static field shared by everything in the JVM. Setting it before each test
		// keeps the expected Postgresql forms, such as "ALTER COLUMN ... TYPE", from depending on
		// what ran earlier.
		DatabaseConfiguration.DB_TYPE = DatabaseConfiguration.DatabaseType.Postgresql;
	}

	/**
	 * The size becomes the length in parentheses after the type. A size of 0, as for CREATED
	 * below, gives the bare type. Precision is not set here, so callers that need it set it
	 * afterwards.
	 */
	private static DatabaseColumn column(String name, String type, int size, boolean nullable, boolean key) {
		DatabaseColumn c = new DatabaseColumn();
		c.setColumnName(name);
		c.setDatabaseDatatype(type);
		c.setSize(size);
		c.setNullable(nullable);
		c.setPrimaryKey(key);
		return c;
	}

	private static DatabaseTable table(String name, DatabaseColumn... columns) {
		DatabaseTable t = new DatabaseTable();
		t.setTableName(name);
		t.setColumns(columns);
		return t;
	}

	@Test
	public void namesThatCannotGoIntoSqlAreReported() {
		// A table whose names are all valid gives null. An invalid name gives a message that
		// contains the offending name: a table name with a semicolon and spaces, or a column name
		// that starts with a digit.
		assertNull(DatabaseTableUtil.validateDatabaseTable(table("META_X", column("UOI_ID", "varchar", 40, false, true))));
		assertTrue(DatabaseTableUtil.validateDatabaseTable(table("META_X; DROP TABLE UOIS")).contains("META_X; DROP TABLE UOIS"));
		assertTrue(DatabaseTableUtil.validateDatabaseTable(table("META_X", column("1COL", "varchar", 1, true, false))).contains("1COL"));
	}

	@Test
	public void createTableNamesColumnsSizesAndKey() throws BaseTeamsException {
		DatabaseColumn price = column("PRICE", "numeric", 10, true, false);
		// Size 10 with precision 2 is expected to give numeric(10,2) in the statement.
		price.setPrecision(2);
		String sql = DatabaseTableUtil.buildCreateTableSql(table("META_X", column("UOI_ID", "character varying", 40, false, true),
				column("TITLE", "varchar", 255, true, false), price, column("CREATED", "timestamp", 0, true, false)));
		// Only the column marked non-nullable gets NOT NULL. The key column is named again in the
		// trailing PRIMARY KEY clause rather than inline.
		assertEquals("CREATE TABLE META_X (UOI_ID character varying(40) NOT NULL, TITLE varchar(255), PRICE numeric(10,2),"
				+ " CREATED timestamp, PRIMARY KEY (UOI_ID))", sql);
	}

	@Test
	public void multilingualTableHoldsIdLocaleAndTheMultilingualColumns() throws BaseTeamsException {
		DatabaseColumn title = column("TITLE", "varchar", 255, true, false);
		title.setMultilingualEnabled(true);
		DatabaseTable t = table("META_X", column("UOI_ID", "varchar", 40, false, true), title, column("CODE", "varchar", 10, true, false));
		t.setMultilingualEnabled(true);
		t.setMultilingualTableName("META_X_ML");
		// The multilingual table keeps the key column, then a LOCALE column, then only the columns
		// flagged multilingual. CODE is not flagged and is left out.
		assertEquals("CREATE TABLE META_X_ML (UOI_ID varchar(40) NOT NULL, LOCALE VARCHAR(20) NOT NULL, TITLE varchar(255))",
				DatabaseTableUtil.buildCreateMultilingualTableSql(t));
	}

	@Test(expected = BaseTeamsException.class)
	public void tableWithoutColumnsIsRefused() throws BaseTeamsException {
		// A table with no columns cannot make a valid CREATE TABLE, so the call is expected to
		// throw.
		DatabaseTableUtil.buildCreateTableSql(table("META_X"));
	}

	@Test
	public void alterAddsChangesAndDropsColumns() throws BaseTeamsException {
		DatabaseTable existing = table("META_X", column("UOI_ID", "varchar", 40, false, true), column("TITLE", "varchar", 100, true, false),
				column("OLD", "varchar", 10, true, false));
		DatabaseTable wanted = table("META_X", column("UOI_ID", "varchar", 40, false, true), column("TITLE", "varchar", 255, true, false),
				column("NEW", "integer", 0, false, false));
		// Comparing wanted against existing: TITLE grows from 100 to 255, giving ALTER COLUMN; NEW
		// exists only in wanted, giving ADD; OLD exists only in existing, giving DROP. UOI_ID is
		// unchanged and gives no statement. The list is expected in that order: changes, adds,
		// then drops.
		List<String> sql = DatabaseTableUtil.buildAlterTableSql(wanted, existing);
		assertEquals(Arrays.asList("ALTER TABLE META_X ALTER COLUMN TITLE TYPE varchar(255)", "ALTER TABLE META_X ADD NEW integer",
				"ALTER TABLE META_X DROP COLUMN OLD"), sql);
	}

	private static LookupValue value(String id, String text, String description) {
		LookupValue v = new LookupValue();
		v.setId(id);
		v.setValue(text);
		v.setDescription(description);
		return v;
	}

	@Test
	public void lookupValuesAreComparedById() {
		// The first array is the new set and the second the existing one, matched by id. Id 4
		// appears only in the new set, so it is inserted. Id 2 changed its value text from Two to
		// Two!, so it is updated. Id 3 appears only in the existing set, so it is deleted. Id 1 is
		// equal and lands in no list.
		DatabaseTableUtil.LookupChanges changes = DatabaseTableUtil.compareLookupValues(
				new LookupValue[] { value("1", "One", "d"), value("2", "Two!", "d"), value("4", "Four", null) },
				new LookupValue[] { value("1", "One", "d"), value("2", "Two", "d"), value("3", "Three", "d") });
		assertEquals("4", changes.inserted.get(0).getId());
		assertEquals("2", changes.updated.get(0).getId());
		assertEquals("3", changes.deleted.get(0).getId());
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(changes.inserted.size(), changes.updated.size(), changes.deleted.size()));
	}

	@Test
	public void valuesAreBoundInTheirColumnsType() throws SQLException {
		// The column's type picks the Java type bound. Numeric text becomes a BigDecimal that
		// keeps its scale (12.50). Timestamp text in day-month-year form becomes a Timestamp.
		// Varchar text stays a String. The literal text "null" becomes SQL null.
		assertEquals(new BigDecimal("12.50"), DatabaseTableUtil.typedValue("12.50", column("N", "numeric", 0, true, false)));
		assertTrue(DatabaseTableUtil.typedValue("01-Mar-2021", column("D", "timestamp", 0, true, false)) instanceof Timestamp);
		assertEquals("abc", DatabaseTableUtil.typedValue("abc", column("C", "varchar", 10, true, false)));
		assertNull(DatabaseTableUtil.typedValue("null", column("C", "varchar", 10, true, false)));
	}

	@Test(expected = SQLException.class)
	public void textIsNotANumber() throws SQLException {
		// Text that cannot be parsed as a number for a numeric column is expected to surface as an
		// SQLException.
		DatabaseTableUtil.typedValue("ten", column("N", "numeric", 0, true, false));
	}
}
