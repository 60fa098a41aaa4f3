package com.eldanex.embedded.metadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants of embedded metadata handling.
 */
public class EmbeddedMetadataConstants implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Characters escaped in a field value of a structured tag written with exiftool's structure
	 * syntax ({Field=value,...}): regular expression of the character to its replacement, "|" first.
	 */
	public static final Map<String, String> ESCAPE_CHARACTERS;

	static
	{
		Map<String, String> escapes = new LinkedHashMap<String, String>();
		escapes.put("\\|", "||");
		escapes.put(",", "|,");
		escapes.put("\\{", "|{");
		escapes.put("\\}", "|}");
		escapes.put("\\[", "|[");
		escapes.put("\\]", "|]");
		ESCAPE_CHARACTERS = Collections.unmodifiableMap(escapes);
	}
}
