package com.eldanex.server.metadata.admin.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.admin.task.ValidateDomainValuesDeletionTask;
import com.eldanex.server.storage.StorageContext;

/**
 * Creates, changes and drops the database tables the metadata editor manages (metadata, lookup and
 * cascading tables) and writes the values of lookup and cascading tables. Table and column names go
 * into the SQL only after they pass the identifier check; values always go in as parameters.
 */
public final class DatabaseTableUtil {

	private static final Log log = LogFactory.getLog(DatabaseTableUtil.class);

	/** A database identifier: a letter, then letters, digits, _, $ or #; at most 128 characters. */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,127}");

	/** Columns of a lookup table in the standard format. */
	public static final String LOOKUP_ID_COLUMN = "ID";
	public static final String LOOKUP_VALUE_COLUMN = "VALUE";
	public static final String LOOKUP_DESCRIPTION_COLUMN = "DESCRIPTION";

	/** Key column of a cascading table (the stored value of the whole cascade). */
	public static final String CASCADING_CODE_COLUMN = "CODE";

	/** Columns every metadata table and its per-locale table start with. */
	public static final String UOI_ID_COLUMN = "UOI_ID";
	public static final String LOCALE_COLUMN = "LOCALE";

	/** The format lookup values of date columns are read and written in. */
	private static final String DATE_FORMAT = "dd-MMM-yyyy";

	private DatabaseTableUtil() {
	}

	/** True when the name may be put into SQL as a table or column name. */
	public static boolean isValidIdentifier(String name) {
		return name != null && IDENTIFIER.matcher(name).matches();
	}

	/**
	 * Checks the names of the table and its columns; null when all may be put into SQL, else a
	 * message naming the first that may not.
	 */
	public static String validateDatabaseTable(DatabaseTable table) {
		if (table == null) {
			return "No table given.";
		}
		if (!isValidIdentifier(table.getTableName())) {
			return "Table name [" + table.getTableName() + "] is not a valid database identifier.";
		}
		if (table.getMultilingualTableName() != null && !isValidIdentifier(table.getMultilingualTableName())) {
			return "Multilingual table name [" + table.getMultilingualTableName() + "] is not a valid database identifier.";
		}
		if (table.getColumns() != null) {
			for (DatabaseColumn column : table.getColumns()) {
				if (!isValidIdentifier(column.getColumnName())) {
					return "Column name [" + column.getColumnName() + "] of table [" + table.getTableName()
							+ "] is not a valid database identifier.";
				}
			}
		}
		return null;
	}

	private static void assertValid(DatabaseTable table) throws BaseTeamsException {
		String message = validateDatabaseTable(table);
		if (message != null) {
			throw new BaseTeamsException("message.error.common.invalid-configuration", message);
		}
	}

	private static void assertValid(String name) throws BaseTeamsException {
		if (!isValidIdentifier(name)) {
			throw new BaseTeamsException("message.error.common.invalid-configuration",
					"[" + name + "] is not a valid database identifier.");
		}
	}

	/**
	 * Creates a metadata table from its definition, and, when it is multilingual, its per-locale
	 * table (UOI_ID, LOCALE and the multilingual character columns).
	 */
	public static void createMetadataTable(DatabaseTable table) throws BaseTeamsException {
		assertValid(table);
		List<String> statements = new ArrayList<String>();
		statements.add(buildCreateTableSql(table));
		if (table.isMultilingualEnabled() && table.getMultilingualTableName() != null) {
			statements.add(buildCreateMultilingualTableSql(table));
		}
		executeDdl(statements);
	}

	/** Creates a lookup (or cascading) table from its definition. */
	public static void createLookupTable(DatabaseTable table) throws BaseTeamsException {
		assertValid(table);
		List<String> statements = new ArrayList<String>();
		statements.add(buildCreateTableSql(table));
		executeDdl(statements);
	}

	/** Drops the table with the name. */
	public static void dropDatabaseTable(String tableName) throws BaseTeamsException {
		assertValid(tableName);
		List<String> statements = new ArrayList<String>();
		statements.add("DROP TABLE " + tableName);
		executeDdl(statements);
	}

	/**
	 * Changes a table to its new definition: adds the columns it lacks, drops the columns no longer
	 * defined and changes the type or size of the columns whose definition changed. The existing
	 * definition is not changed.
	 */
	public static void updateDatabaseTable(DatabaseTable newTable, DatabaseTable existingTable) throws BaseTeamsException {
		List<String> statements = buildAlterTableSql(newTable, existingTable);
		if (statements.isEmpty()) {
			log.debug("Table " + newTable.getTableName() + " unchanged.");
			return;
		}
		executeDdl(statements);
	}

	/** The ALTER statements that turn the existing table into the new definition. */
	public static List<String> buildAlterTableSql(DatabaseTable newTable, DatabaseTable existingTable) throws BaseTeamsException {
		assertValid(newTable);
		assertValid(existingTable);
		String table = newTable.getTableName();
		Map<String, DatabaseColumn> existing = columnsByName(existingTable);
		Map<String, DatabaseColumn> wanted = columnsByName(newTable);
		List<String> statements = new ArrayList<String>();
		for (Map.Entry<String, DatabaseColumn> e : wanted.entrySet()) {
			DatabaseColumn column = e.getValue();
			DatabaseColumn old = existing.get(e.getKey());
			if (old == null) {
				statements.add("ALTER TABLE " + table + " ADD " + columnDefinition(column, true));
			} else if (!sameType(column, old)) {
				statements.add(alterColumnTypeSql(table, column));
			}
		}
		for (String name : existing.keySet()) {
			if (!wanted.containsKey(name)) {
				statements.add("ALTER TABLE " + table + " DROP COLUMN " + existing.get(name).getColumnName());
			}
		}
		return statements;
	}

	/** The CREATE TABLE statement of a table definition (with its primary key, when it has one). */
	public static String buildCreateTableSql(DatabaseTable table) throws BaseTeamsException {
		assertValid(table);
		DatabaseColumn[] columns = table.getColumns();
		if (columns == null || columns.length == 0) {
			throw new BaseTeamsException("message.error.common.invalid-configuration",
					"Table [" + table.getTableName() + "] has no column.");
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getTableName()).append(" (");
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columnDefinition(columns[i], false));
			if (columns[i].isPrimaryKey()) {
				keys.add(columns[i].getColumnName());
			}
		}
		if (!keys.isEmpty()) {
			sql.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(')');
		}
		return sql.append(')').toString();
	}

	/** The CREATE TABLE statement of the per-locale table of a multilingual metadata table. */
	public static String buildCreateMultilingualTableSql(DatabaseTable table) throws BaseTeamsException {
		assertValid(table);
		DatabaseColumn uoiId = null;
		List<DatabaseColumn> columns = new ArrayList<DatabaseColumn>();
		for (DatabaseColumn column : table.getColumns()) {
			if (UOI_ID_COLUMN.equalsIgnoreCase(column.getColumnName())) {
				uoiId = column;
			} else if (column.isMultilingualEnabled()) {
				columns.add(column);
			}
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getMultilingualTableName()).append(" (");
		sql.append(uoiId == null ? UOI_ID_COLUMN + " " + characterType(40) + " NOT NULL" : notNull(columnDefinition(uoiId, false)));
		sql.append(", ").append(LOCALE_COLUMN).append(' ').append(characterType(20)).append(" NOT NULL");
		for (DatabaseColumn column : columns) {
			sql.append(", ").append(columnDefinition(column, true));
		}
		return sql.append(')').toString();
	}

	private static String notNull(String definition) {
		return definition.endsWith(" NOT NULL") ? definition : definition + " NOT NULL";
	}

	/** name type[(size[,precision])] [NOT NULL]; with forAdd, NOT NULL is left out (existing rows have no value). */
	static String columnDefinition(DatabaseColumn column, boolean forAdd) {
		StringBuilder def = new StringBuilder(column.getColumnName()).append(' ').append(columnType(column));
		if (!column.isNullable() && !forAdd) {
			def.append(" NOT NULL");
		}
		return def.toString();
	}

	/** The column's database type with its size (character and decimal types only). */
	static String columnType(DatabaseColumn column) {
		String type = column.getDatabaseDatatype();
		if (type == null || type.trim().length() == 0) {
			type = defaultType(column.getMetadataDatatype());
		}
		type = type.trim();
		String upper = type.toUpperCase();
		if (type.indexOf('(') >= 0) {
			return type;
		}
		if (MetadataConstants.isCharacterDatabaseType(upper)) {
			if (column.getSize() == -1) {
				return DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer ? type + "(MAX)" : type;
			}
			return column.getSize() > 0 ? type + "(" + column.getSize() + ")" : type;
		}
		if ((upper.equals("NUMBER") || upper.equals("NUMERIC") || upper.equals("DECIMAL")) && column.getSize() > 0) {
			return type + "(" + column.getSize() + (column.getPrecision() > 0 ? "," + column.getPrecision() : "") + ")";
		}
		return type;
	}

	/** The database type for a metadata data type, when a column names none. */
	private static String defaultType(String metadataDatatype) {
		String m = metadataDatatype == null ? "CHAR" : metadataDatatype.toUpperCase();
		boolean oracle = DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle;
		if (m.equals("DATE")) {
			return oracle ? "DATE" : "TIMESTAMP";
		}
		if (m.equals("NUMBER") || m.equals("INTEGER") || m.equals("LONG") || m.equals("FLOAT")) {
			return oracle ? "NUMBER" : "NUMERIC";
		}
		return oracle ? "VARCHAR2" : "VARCHAR";
	}

	private static String characterType(int size) {
		return (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle ? "VARCHAR2" : "VARCHAR") + "(" + size + ")";
	}

	private static boolean sameType(DatabaseColumn a, DatabaseColumn b) {
		return columnType(a).equalsIgnoreCase(columnType(b));
	}

	private static String alterColumnTypeSql(String table, DatabaseColumn column) {
		DatabaseConfiguration.DatabaseType db = DatabaseConfiguration.DB_TYPE;
		if (db == DatabaseConfiguration.DatabaseType.Oracle) {
			return "ALTER TABLE " + table + " MODIFY " + column.getColumnName() + " " + columnType(column);
		}
		if (db == DatabaseConfiguration.DatabaseType.Postgresql) {
			return "ALTER TABLE " + table + " ALTER COLUMN " + column.getColumnName() + " TYPE " + columnType(column);
		}
		if (db == DatabaseConfiguration.DatabaseType.HANA) {
			return "ALTER TABLE " + table + " ALTER (" + column.getColumnName() + " " + columnType(column) + ")";
		}
		return "ALTER TABLE " + table + " ALTER COLUMN " + column.getColumnName() + " " + columnType(column);
	}

	private static Map<String, DatabaseColumn> columnsByName(DatabaseTable table) {
		Map<String, DatabaseColumn> map = new LinkedHashMap<String, DatabaseColumn>();
		if (table.getColumns() != null) {
			for (DatabaseColumn column : table.getColumns()) {
				map.put(column.getColumnName().toUpperCase(), column);
			}
		}
		return map;
	}

	/** Runs DDL statements on a connection of their own, closed afterwards. */
	private static void executeDdl(List<String> statements) throws BaseTeamsException {
		StorageContext context = new com.eldanex.server.storage.internal.StorageContext();
		Statement statement = null;
		String current = null;
		try {
			statement = context.getJDBCConnection().createStatement();
			for (String sql : statements) {
				current = sql;
				if (log.isDebugEnabled()) {
					log.debug("Executing DDL [" + sql + "]");
				}
				statement.execute(sql);
			}
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.metadata.admin.sql", "Sql Error executing [" + current + "]", e);
		} finally {
			close(statement);
			context.close();
		}
	}

	private static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				log.warn("Unable to close statement", e);
			}
		}
	}

	/**
	 * Writes the values of a standard lookup table (ID, VALUE, DESCRIPTION): rows whose id the new
	 * table lacks are deleted (after checking, for a domain, that no field or cascade uses them),
	 * changed rows are updated and new rows inserted.
	 */
	public static void updateLookupTableValues(LookupTable newTable, LookupTable existingTable, LookupDomain domain,
			Connection connection, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		writeLookupValues(newTable, existingTable, LOOKUP_ID_COLUMN, LOOKUP_VALUE_COLUMN, LOOKUP_DESCRIPTION_COLUMN,
				domain, connection, request, session);
	}

	/**
	 * Writes the values of a lookup table in a custom format: the domain names the column of the
	 * stored value (join column) and of the displayed value (display column); there is no
	 * description.
	 */
	public static void updateCustomLookupTableValues(LookupTable newTable, LookupTable existingTable, Connection connection,
			LookupDomain domain, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (domain == null) {
			throw new BaseTeamsException("message.error.common.invalid-configuration",
					"Table [" + newTable.getTableName() + "] has a custom format but no lookup domain names its columns.");
		}
		writeLookupValues(newTable, existingTable, domain.getQueryJoinColumnName(), domain.getQueryDisplayColumnName(), null,
				domain, connection, request, session);
	}

	private static void writeLookupValues(LookupTable newTable, LookupTable existingTable, String idColumn, String valueColumn,
			String descriptionColumn, LookupDomain domain, Connection connection, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertValid(newTable.getTableName());
		assertValid(idColumn);
		assertValid(valueColumn);
		if (descriptionColumn != null) {
			assertValid(descriptionColumn);
		}
		LookupChanges changes = compareLookupValues(newTable.getLookupValues(), existingTable.getLookupValues());
		if (!changes.deleted.isEmpty() && domain != null && request != null) {
			new ValidateDomainValuesDeletionTask(domain.getDomainId(), newTable.getTableName(), changes.deleted).execute(request, session);
		}
		Map<String, DatabaseColumn> columns = columnsByName(existingTable);
		String table = newTable.getTableName();
		String delete = "DELETE FROM " + table + " WHERE " + idColumn + " = ?";
		String update = "UPDATE " + table + " SET " + valueColumn + " = ?"
				+ (descriptionColumn == null ? "" : ", " + descriptionColumn + " = ?") + " WHERE " + idColumn + " = ?";
		String insert = "INSERT INTO " + table + " (" + idColumn + ", " + valueColumn
				+ (descriptionColumn == null ? ") VALUES (?, ?)" : ", " + descriptionColumn + ") VALUES (?, ?, ?)");
		try {
			for (LookupValue value : changes.deleted) {
				PreparedStatement ps = connection.prepareStatement(delete);
				try {
					bind(ps, 1, value.getId(), columns.get(idColumn.toUpperCase()));
					ps.executeUpdate();
				} finally {
					close(ps);
				}
			}
			for (LookupValue value : changes.updated) {
				PreparedStatement ps = connection.prepareStatement(update);
				try {
					int i = 1;
					bind(ps, i++, value.getValue(), columns.get(valueColumn.toUpperCase()));
					if (descriptionColumn != null) {
						bind(ps, i++, value.getDescription(), columns.get(descriptionColumn.toUpperCase()));
					}
					bind(ps, i, value.getId(), columns.get(idColumn.toUpperCase()));
					ps.executeUpdate();
				} finally {
					close(ps);
				}
			}
			for (LookupValue value : changes.inserted) {
				PreparedStatement ps = connection.prepareStatement(insert);
				try {
					bind(ps, 1, value.getId(), columns.get(idColumn.toUpperCase()));
					bind(ps, 2, value.getValue(), columns.get(valueColumn.toUpperCase()));
					if (descriptionColumn != null) {
						bind(ps, 3, value.getDescription(), columns.get(descriptionColumn.toUpperCase()));
					}
					ps.executeUpdate();
				} finally {
					close(ps);
				}
			}
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.metadata.admin.sql", "Sql Error updating the values of table " + table, e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Table " + table + ": " + changes.inserted.size() + " values added, " + changes.updated.size()
					+ " changed, " + changes.deleted.size() + " deleted.");
		}
	}

	/** Which lookup values (by id) are new, changed and gone. */
	public static final class LookupChanges {
		public final List<LookupValue> inserted = new ArrayList<LookupValue>();
		public final List<LookupValue> updated = new ArrayList<LookupValue>();
		public final List<LookupValue> deleted = new ArrayList<LookupValue>();
	}

	/** Compares the new values with the existing ones by id. */
	public static LookupChanges compareLookupValues(LookupValue[] newValues, LookupValue[] existingValues) {
		LookupChanges changes = new LookupChanges();
		Map<String, LookupValue> existing = new LinkedHashMap<String, LookupValue>();
		if (existingValues != null) {
			for (LookupValue v : existingValues) {
				existing.put(v.getId(), v);
			}
		}
		Map<String, LookupValue> wanted = new LinkedHashMap<String, LookupValue>();
		if (newValues != null) {
			for (LookupValue v : newValues) {
				wanted.put(v.getId(), v);
			}
		}
		for (LookupValue v : wanted.values()) {
			LookupValue old = existing.get(v.getId());
			if (old == null) {
				changes.inserted.add(v);
			} else if (!Objects.equals(old.getValue(), v.getValue()) || !Objects.equals(old.getDescription(), v.getDescription())) {
				changes.updated.add(v);
			}
		}
		for (LookupValue v : existing.values()) {
			if (!wanted.containsKey(v.getId())) {
				changes.deleted.add(v);
			}
		}
		return changes;
	}

	/** Binds a value given as text in the type of its column (numbers, dates, else text); empty or "null" text binds NULL. */
	static void bind(PreparedStatement ps, int index, String value, DatabaseColumn column) throws SQLException {
		Object typed = typedValue(value, column);
		if (typed == null) {
			ps.setNull(index, column != null && MetadataConstants.isNumericDatabaseType(column.getDatabaseDatatype())
					? Types.NUMERIC : column != null && MetadataConstants.isDateDatabaseType(column.getDatabaseDatatype())
							? Types.TIMESTAMP : Types.VARCHAR);
		} else {
			ps.setObject(index, typed);
		}
	}

	/** A value given as text in the type of its column; null for empty or "null" text. */
	static Object typedValue(String value, DatabaseColumn column) throws SQLException {
		if (value == null || value.length() == 0 || "null".equals(value)) {
			return null;
		}
		String type = column == null ? null : column.getDatabaseDatatype();
		if (type != null && MetadataConstants.isNumericDatabaseType(type)) {
			try {
				return new BigDecimal(value.trim());
			} catch (NumberFormatException e) {
				throw new SQLException("[" + value + "] is not a number for column " + column.getColumnName());
			}
		}
		if (type != null && MetadataConstants.isDateDatabaseType(type)) {
			try {
				return new Timestamp(new SimpleDateFormat(DATE_FORMAT).parse(value.trim()).getTime());
			} catch (ParseException e) {
				throw new SQLException("[" + value + "] is not a date (" + DATE_FORMAT + ") for column " + column.getColumnName());
			}
		}
		return value;
	}

	/**
	 * Writes the values of a cascading table: one row per cascading value, keyed by its stored value
	 * (CODE), with the stored value of each level in that level's column. Rows whose code the new
	 * table lacks are deleted, changed rows updated, new rows inserted.
	 */
	public static void updateCascadingDomainTableValues(CascadingLookupTable newTable, CascadingLookupTable existingTable,
			Connection connection) throws BaseTeamsException {
		assertValid(newTable.getTableName());
		Map<Integer, CascadingElement> elements = newTable.getElements() != null && !newTable.getElements().isEmpty()
				? newTable.getElements() : existingTable.getElements();
		if (elements == null || elements.isEmpty()) {
			throw new BaseTeamsException("message.error.common.invalid-configuration",
					"Cascading table [" + newTable.getTableName() + "] has no element.");
		}
		List<Integer> levels = new ArrayList<Integer>(elements.keySet());
		Collections.sort(levels);
		List<String> levelColumns = new ArrayList<String>();
		for (Integer level : levels) {
			String column = elements.get(level).getId().getColumnName();
			assertValid(column);
			levelColumns.add(column);
		}
		Map<Object, CascadingDomainValue> wanted = keyByCode(newTable.getLookupValues());
		Map<Object, CascadingDomainValue> existing = keyByCode(existingTable.getLookupValues());
		String table = newTable.getTableName();
		StringBuilder set = new StringBuilder();
		StringBuilder names = new StringBuilder(CASCADING_CODE_COLUMN);
		StringBuilder marks = new StringBuilder("?");
		for (String column : levelColumns) {
			set.append(set.length() == 0 ? "" : ", ").append(column).append(" = ?");
			names.append(", ").append(column);
			marks.append(", ?");
		}
		String delete = "DELETE FROM " + table + " WHERE " + CASCADING_CODE_COLUMN + " = ?";
		String update = "UPDATE " + table + " SET " + set + " WHERE " + CASCADING_CODE_COLUMN + " = ?";
		String insert = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
		Map<String, DatabaseColumn> columns = columnsByName(newTable.getColumns() != null ? newTable : existingTable);
		try {
			for (Object code : existing.keySet()) {
				if (!wanted.containsKey(code)) {
					PreparedStatement ps = connection.prepareStatement(delete);
					try {
						ps.setString(1, code.toString());
						ps.executeUpdate();
					} finally {
						close(ps);
					}
				}
			}
			for (Map.Entry<Object, CascadingDomainValue> e : wanted.entrySet()) {
				CascadingDomainValue old = existing.get(e.getKey());
				boolean isNew = old == null;
				if (!isNew && sameLevels(old, e.getValue(), levels)) {
					continue;
				}
				PreparedStatement ps = connection.prepareStatement(isNew ? insert : update);
				try {
					int i = 1;
					if (isNew) {
						ps.setString(i++, e.getKey().toString());
					}
					for (int l = 0; l < levels.size(); l++) {
						bind(ps, i++, levelValue(e.getValue(), levels.get(l)), columns.get(levelColumns.get(l).toUpperCase()));
					}
					if (!isNew) {
						ps.setString(i, e.getKey().toString());
					}
					ps.executeUpdate();
				} finally {
					close(ps);
				}
			}
		} catch (SQLException e) {
			throw new BaseTeamsException("message.error.metadata.admin.sql", "Sql Error updating the values of cascading table " + table, e);
		}
	}

	private static Map<Object, CascadingDomainValue> keyByCode(Map<Object, CascadingDomainValue> values) {
		Map<Object, CascadingDomainValue> map = new LinkedHashMap<Object, CascadingDomainValue>();
		if (values != null) {
			for (Map.Entry<Object, CascadingDomainValue> e : values.entrySet()) {
				Object code = e.getValue() != null && e.getValue().getFieldValue() != null ? e.getValue().getFieldValue() : e.getKey();
				map.put(code.toString(), e.getValue());
			}
		}
		return map;
	}

	/** The stored value of a level, as text; null when the level has none. */
	static String levelValue(CascadingDomainValue value, Integer level) {
		if (value == null || value.getElementValues() == null) {
			return null;
		}
		DomainValue v = value.getElementValues().get(level);
		return v == null || v.getFieldValue() == null ? null : v.getFieldValue().toString();
	}

	private static boolean sameLevels(CascadingDomainValue a, CascadingDomainValue b, Collection<Integer> levels) {
		for (Integer level : levels) {
			if (!Objects.equals(levelValue(a, level), levelValue(b, level))) {
				return false;
			}
		}
		return true;
	}
}
