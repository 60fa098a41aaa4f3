/*
 * Holds the server file separator: the first character of eldanex.server.fileseparator, else the
 * platform separator.
 */
package com.eldanex.server.common;

import java.io.File;

/**
 * Teams Server constants
 *
 */
public final class TeamsServerConstants {
	
	public static final char SERVER_FILE_SEPARATOR_CHAR = (System.getProperty("eldanex.server.fileseparator") == null? File.separatorChar:System.getProperty("eldanex.server.fileseparator").charAt(0));
}
