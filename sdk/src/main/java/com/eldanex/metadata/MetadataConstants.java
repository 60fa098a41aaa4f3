package com.eldanex.metadata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Ids of the system metadata models and domains, and the database column types each metadata data
 * type may be stored in (Oracle, SQL Server, PostgreSQL and HANA names).
 */
public final class MetadataConstants {

	/** Model given to assets that name none. */
	public static final TeamsIdentifier DEFAULT_MODEL_ID = new TeamsIdentifier("ELDANEX.MODEL.DEFAULT");

	/** Model of the participant assets of projects. */
	public static final TeamsIdentifier PARTICIPANT_MODEL_ID = new TeamsIdentifier("ELDANEX.MODEL.PARTICIPANT");

	/** Model of project assets. */
	public static final TeamsIdentifier PROJECT_MODEL_ID = new TeamsIdentifier("ELDANEX.MODEL.PROJECT");

	/** Model of comment (thread) assets. */
	public static final TeamsIdentifier COMMENT_MODEL_ID = new TeamsIdentifier("ELDANEX.MODEL.COMMENTS");

	/** Domain of the tags that media analysis assigns. */
	public static final TeamsIdentifier TAGS_DOMAIN_ID = new TeamsIdentifier("ELDANEX.DOMAIN.TAGS");

	/** Domain of the business units. */
	public static final TeamsIdentifier BUSINESS_UNIT_DOMAIN_ID = new TeamsIdentifier("ELDANEX.DOMAIN.BUSINESS_UNIT");

	private static final Set<String> CHARACTER_TYPES = set("CHAR", "VARCHAR", "VARCHAR2", "NCHAR", "NVARCHAR",
			"NVARCHAR2", "CHARACTER", "CHARACTER VARYING", "STRING", "ALPHANUM", "SHORTTEXT");
	private static final Set<String> NUMERIC_TYPES = set("NUMBER", "NUMERIC", "DECIMAL", "INTEGER", "INT", "BIGINT",
			"SMALLINT", "TINYINT", "FLOAT", "REAL", "DOUBLE", "DOUBLE PRECISION", "SMALLDECIMAL", "MONEY");
	private static final Set<String> DATE_TYPES = set("DATE", "DATETIME", "DATETIME2", "SMALLDATETIME", "TIMESTAMP",
			"TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP WITH TIME ZONE", "SECONDDATE");
	private static final Set<String> BLOB_TYPES = set("BLOB", "BYTEA", "IMAGE", "VARBINARY", "LONG RAW", "BINARY");
	private static final Set<String> CLOB_TYPES = set("CLOB", "NCLOB", "TEXT", "NTEXT", "LONG");
	/** Character types that hold large text when declared with no size limit (SQL Server MAX, size -1). */
	private static final Set<String> UNBOUNDED_CHARACTER_TYPES = set("VARCHAR", "NVARCHAR");

	private MetadataConstants() {
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	private static String norm(String type) {
		return type == null ? "" : type.trim().toUpperCase();
	}

	/** True for column types that hold text (CHAR fields). */
	public static boolean isCharacterDatabaseType(String type) {
		return CHARACTER_TYPES.contains(norm(type));
	}

	/** True for column types that hold numbers (NUMBER, INTEGER, LONG, FLOAT fields). */
	public static boolean isNumericDatabaseType(String type) {
		return NUMERIC_TYPES.contains(norm(type));
	}

	/** True for column types that hold dates (DATE fields). */
	public static boolean isDateDatabaseType(String type) {
		return DATE_TYPES.contains(norm(type));
	}

	/** True for column types that hold binary data (BLOB fields). */
	public static boolean isBlobDatabaseType(String type) {
		return BLOB_TYPES.contains(norm(type));
	}

	/** True for column types that hold large text (CLOB fields). */
	public static boolean isClobDatabaseType(String type) {
		return CLOB_TYPES.contains(norm(type));
	}

	/**
	 * True for column types that hold large text (CLOB fields), counting VARCHAR/NVARCHAR declared
	 * without a size limit (size -1).
	 */
	public static boolean isClobDatabaseType(String type, int size) {
		return isClobDatabaseType(type) || (size == -1 && UNBOUNDED_CHARACTER_TYPES.contains(norm(type)));
	}
}
