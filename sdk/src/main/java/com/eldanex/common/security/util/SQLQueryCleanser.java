package com.eldanex.common.security.util;

import java.util.regex.Pattern;

/**
 * Checks text before it is put into SQL as a name (tables, columns, views).
 */
public final class SQLQueryCleanser
{
	/** A letter, then letters, digits, _, $ or #; at most 128 characters. */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,127}");

	private SQLQueryCleanser()
	{
	}

	/**
	 * @return true when the name may be put into SQL as a database object name
	 */
	public static boolean isValidDatabaseObjectIdentifier(String name)
	{
		return name != null && IDENTIFIER.matcher(name).matches();
	}
}
